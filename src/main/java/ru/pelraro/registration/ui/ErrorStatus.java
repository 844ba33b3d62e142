package ru.pelraro.registration.ui;

import ru.pelraro.registration.R;

/**
 * Why the registration service refused a field, by the code it sends, with the message shown
 * for it. INVALID_END only closes the message of INVALID ("... the name is not valid").
 */
public enum ErrorStatus {
    INVALID("invalid", R.string.reg_err_invalid),
    INVALID_END("", R.string.reg_err_invalid_end),
    EXISTS("exists", R.string.reg_err_exists),
    REQUIRED("required", R.string.reg_err_required),
    WEAK("weak", R.string.reg_err_weak),
    REACHED_ACCOUNTS("reached_accounts", R.string.reg_err_reached_accounts),
    UNKNOWN("unknown", R.string.reg_err_unknown);

    private final String mCode;
    private final int mErrorMsg;

    ErrorStatus(String code, int errorMsg) {
        mCode = code;
        mErrorMsg = errorMsg;
    }

    public int getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * The status of a code; UNKNOWN for a code the app does not know.
     */
    public static ErrorStatus fromCode(String code) {
        for (ErrorStatus status : values()) {
            if (status != INVALID_END && status.mCode.equalsIgnoreCase(code)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
