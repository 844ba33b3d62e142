/*
 * Validates a given name. Null or whitespace-only input is reported as too short, overlong input
 * as too long, and any forbidden character is listed. The three message resources come from
 * overridable methods, so subclasses reuse the same rules with other texts.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.util.List;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "NameValidator")
public class NameValidator extends BaseStringValidator {

    private static final Log LOG = Log.getLog(NameValidator.class);

    /**
     * Matches ASCII control characters 0x00–0x1F and the characters ", <, >, & and :.
     */
    protected static final String PATTERN_INVALID_CHARSET = "[\\x00-\\x1F\\x22\\x3C\\x3E\\x26\\x3A]";

    private static final int MAX_NAME_LENGTH = 40;

    public NameValidator(Context context) {
        super(context);
    }

    @Override
    public Result getValidationResult(String name) {
        Result result;
        // Trimming applies only to this emptiness test. The length limit below counts the
        // untrimmed text, spaces included.
        if (name == null || name.trim().length() == 0) {
            result = new ResStrResult(getSmallNameRes());
        } else {
            if (name.length() > MAX_NAME_LENGTH) {
                result = new ResStrResult(getLongNameRes());
            } else {
                List<String> invalidChars = getInvalidChars(PATTERN_INVALID_CHARSET, name);
                if (!invalidChars.isEmpty()) {
                    result = new InvalidCharsResult(getWrongCharsetRes(), invalidChars);
                } else {
                    result = new OkResult();
                }
            }
        }
        return result;
    }

    /**
     * Hook methods overridden by subclasses to supply their own message resources.
     */
    protected int getSmallNameRes() {
        return R.string.name_too_short;
    }

    protected int getLongNameRes() {
        return R.string.name_too_long;
    }

    protected int getWrongCharsetRes() {
        return R.string.name_invalid_chars;
    }

}
