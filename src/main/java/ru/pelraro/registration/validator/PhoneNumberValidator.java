/*
 * Validates a phone number. Empty input has its own message. Characters outside digits, '-', '+'
 * and space are collected and reported as a list, and anything else is OK. Format and length are
 * not checked here.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PhoneNumberValidator")
public class PhoneNumberValidator extends BaseStringValidator {

    private static final Log LOG = Log.getLog(PhoneNumberValidator.class);

    /**
     * Spaces are allowed, so "+7 999-12" passes, while "(999)" reports "(" and ")".
     */
    private static final String PHONE_PATTERN = "[^0-9\\-+ ]+";

    public PhoneNumberValidator(Context context) {
        super(context);
    }

    @Override
    public Result getValidationResult(String phoneNumberText) {
        Result result;
        if (TextUtils.isEmpty(phoneNumberText)) {
            result = new ResStrResult(R.string.phone_number_empty);
        } else {
            List<String> invalidChars = getInvalidChars(PHONE_PATTERN, phoneNumberText);
            if (invalidChars.isEmpty()) {
                result = new OkResult();
            } else {
                result = new InvalidCharsResult(R.string.phone_number_invalid_chars, invalidChars);
            }
        }
        return result;
    }
}
