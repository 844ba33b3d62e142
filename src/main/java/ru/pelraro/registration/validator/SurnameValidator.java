/*
 * Reuses all of NameValidator's rules for a surname and replaces only the three message resources.
 * Null or blank, over-length and forbidden-character cases therefore behave exactly as they do for
 * names.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SurnameValidator")
public class SurnameValidator extends NameValidator {

    private static final Log LOG = Log.getLog(SurnameValidator.class);

    public SurnameValidator(Context context) {
        super(context);
    }

    @Override
    protected int getSmallNameRes() {
        return R.string.surname_too_short;
    }

    @Override
    protected int getLongNameRes() {
        return R.string.surname_too_long;
    }

    @Override
    protected int getWrongCharsetRes() {
        return R.string.surname_invalid_chars;
    }

}
