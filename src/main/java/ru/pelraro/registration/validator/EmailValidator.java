/*
 * Validates an email field with an ordered series of checks, where the first failure decides the
 * message: empty, length bounds, at least one ASCII letter, first and last characters that are a
 * letter or digit, then a scan for characters outside the allowed set. Only the final scan lists
 * the offending characters. Every other failure maps to a single fixed string resource.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "EmailValidator")
public class EmailValidator extends BaseStringValidator {

    private static final Log LOG = Log.getLog(EmailValidator.class);

    private static final String EMAIL_PATTERN = "[^a-zA-Z0-9\\+\\.\\_\\-]+";

    /**
     * Upper bound, inclusive, so a 31-character value passes and a 32-character value fails.
     */
    private static final int MAX_EMAIL_LENGTH = 31;
    /**
     * Lower bound read from resources in the constructor, so it can differ by configuration.
     */
    private final int MIN_EMAIL_LENGTH;

    public EmailValidator(Context context) {
        super(context);
        final Resources resources = context.getResources();
        MIN_EMAIL_LENGTH = resources.getInteger(R.integer.min_email_length);
    }

    @Override
    public Result getValidationResult(String emailText) {
        Result result;
        if (TextUtils.isEmpty(emailText)) {
            result = new ResStrResult(R.string.email_empty);
        } else if (emailText.length() < MIN_EMAIL_LENGTH) {
            result = new ResStrResult(R.string.email_too_short);
        } else if (emailText.length() > MAX_EMAIL_LENGTH) {
            result = new ResStrResult(R.string.email_too_long);
        } else if (!hasLetter(emailText)) {
            result = new ResStrResult(R.string.email_no_letter);
        } else if (!isDigit(emailText.charAt(0)) && !isLetter(emailText.charAt(0))) {
            result = new ResStrResult(R.string.email_invalid_first_char);
        } else if (!isDigit(emailText.charAt(emailText.length() - 1)) && !isLetter(emailText.charAt(emailText.length() - 1))) {
            result = new ResStrResult(R.string.email_invalid_last_char);
        } else {
            List<String> invalidChars = getInvalidChars(EMAIL_PATTERN, emailText);
            if (!invalidChars.isEmpty()) {
                result = new InvalidCharsResult(R.string.email_invalid_chars, invalidChars);
            } else {
                result = new OkResult();
            }
        }
        return result;
    }

    private boolean hasLetter(String text) {
        boolean contains = false;
        for (char ch : text.toCharArray()) {
            if (isLetter(ch)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    private boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    private boolean isLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }
}
