/*
 * Defines the generic validator contract and its result hierarchy. A validator returns a Result,
 * and callers test isError before asking for a message built from a Context. OkResult has no
 * message, while ResStrResult resolves a string resource on demand.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

public abstract class UserDataValidator<T> implements Serializable {

    private static final Log LOG = Log.getLog(UserDataValidator.class);

    protected UserDataValidator() {
    }

    /**
     * Implementations return a new Result on each call, with OkResult for valid input.
     */
    public abstract Result getValidationResult(T value);

    public abstract static class Result {
        private final Log LOG = Log.getLog(Result.class);

        /**
         * Takes a Context so that text is resolved only when it is shown.
         */
        public abstract String getErrorMessage(Context context);

        public abstract boolean isError();
    }

    public static class OkResult extends Result {
        private final Log LOG = Log.getLog(OkResult.class);

        @Override
        public final boolean isError() {
            return false;
        }

        @Override
        public String getErrorMessage(Context context) {
            // Returns null, so callers must check isError before using the message.
            return null;
        }
    }

    public abstract static class ErrorResult extends Result {
        private final Log LOG = Log.getLog(OkResult.class);
        @Override
        public final boolean isError() {
            return true;
        }
    }

    public static class ResStrResult extends ErrorResult {
        private final Log LOG = Log.getLog(ResStrResult.class);
        /**
         * A string resource id that is stored and resolved lazily in getErrorMessage.
         */
        private int mStringResId;

        public ResStrResult(int stringResId) {
            mStringResId = stringResId;
        }

        @Override
        public String getErrorMessage(Context context) {
            return context.getString(mStringResId);
        }

        public int getStringResId() {
            return mStringResId;
        }
    }

}
