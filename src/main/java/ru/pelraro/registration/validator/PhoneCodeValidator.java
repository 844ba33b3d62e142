/*
 * Validates a phone confirmation code. Empty input has its own message, and any input that is not
 * entirely ASCII digits gets a single generic message. This validator does not list the offending
 * characters.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PhoneCodeValidator")
public class PhoneCodeValidator extends BaseStringValidator {

    private static final Log LOG = Log.getLog(PhoneCodeValidator.class);

    private static final String PATTERN = "[0-9]+";

    public PhoneCodeValidator(Context context) {
        super(context);
    }

    @Override
    public Result getValidationResult(String phoneCodeText) {
        Result result;
        if (TextUtils.isEmpty(phoneCodeText)) {
            result = new ResStrResult(R.string.phone_code_empty);
        } else if (!Pattern.compile(PATTERN).matcher(phoneCodeText).matches()) {
            result = new ResStrResult(R.string.phone_code_invalid);
        } else {
            result = new OkResult();
        }
        return result;
    }

}
