/*
 * Checks captcha input. Empty input gets its own message. Any character other than an ASCII letter
 * or digit is collected and reported in a list. Otherwise the result is OK.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "CaptchaValidator")
public class CaptchaValidator extends BaseStringValidator {

    private static final Log LOG = Log.getLog(CaptchaValidator.class);

    /**
     * A negated class, so every run of disallowed characters is a match. For "ab-c d",
     * getInvalidChars reports "-" and the space label.
     */
    private static final String PATTERN = "[^a-zA-Z0-9]+";

    public CaptchaValidator(Context context) {
        super(context);
    }

    @Override
    public Result getValidationResult(String captchaText) {
        Result result;
        if (TextUtils.isEmpty(captchaText)) {
            result = new ResStrResult(R.string.captcha_empty);
        } else {
            List<String> invalidChars = getInvalidChars(PATTERN, captchaText);
            if (!invalidChars.isEmpty()) {
                result = new InvalidCharsResult(R.string.captcha_invalid_chars, invalidChars);
            } else {
                result = new OkResult();
            }
        }
        return result;
    }

}
