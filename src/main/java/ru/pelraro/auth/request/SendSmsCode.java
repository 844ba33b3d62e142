package ru.pelraro.auth.request;

/**
 * The outcomes of asking the auth service to send a confirmation code by SMS: why it failed,
 * and, when sending was refused for sending too often, how long to wait.
 */
public final class SendSmsCode {

    private SendSmsCode() {
    }

    public enum SendSmsError {
        INVALID_PHONE,
        RATE_LIMIT,
        UNKNOWN
    }

    /**
     * The wait before the next code may be asked for, in seconds.
     */
    public static class RateLimit {
        private final int mDelaySeconds;

        public RateLimit(int delaySeconds) {
            mDelaySeconds = delaySeconds;
        }

        public int getDelaySeconds() {
            return mDelaySeconds;
        }
    }
}
