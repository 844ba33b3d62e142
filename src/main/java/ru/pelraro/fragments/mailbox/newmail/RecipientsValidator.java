/*
 * Fails with the no-recipients message only when to, cc and bcc are all empty; a single bcc
 * address is enough to pass.
 */
package ru.pelraro.fragments.mailbox.newmail;

import gmail.google.mail.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class RecipientsValidator extends UserDataValidator<RecipientsData> {

    @Override
    public Result getValidationResult(RecipientsData value) {

        if (value.getTo().isEmpty() && value.getCc().isEmpty() && value.getBcc().isEmpty()) {
            return new ResStrResult(R.string.no_recipients);
        }
        return new OkResult();
    }
}
