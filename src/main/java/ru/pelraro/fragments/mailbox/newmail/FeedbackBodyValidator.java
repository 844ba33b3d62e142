/*
 * Accepts a feedback body only when it is not blank and differs from the prefilled text. Both
 * sides are trimmed and lower-cased first, so changing only case or outer whitespace still fails.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import gmail.google.mail.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class FeedbackBodyValidator extends UserDataValidator<String> {

    private final String initialBody;

    public FeedbackBodyValidator(String initialBody) {
        this.initialBody = initialBody;
    }

    @Override
    public Result getValidationResult(String body) {

        if (!TextUtils.isEmpty(body) && body.trim().length() != 0
                && !body.toLowerCase().trim().equals(initialBody.toLowerCase().trim())) {

            return new OkResult();
        }
        return new ResStrResult(R.string.feedback_no_message_text_msg);
    }
}
