package ru.pelraro.auth.request;

/**
 * The types of the outcomes of asking the auth service to send a confirmation code by SMS, as
 * {@link ru.pelraro.mailbox.cmd.server.AuthCommandStatus} names them; no request gives them yet.
 */
public final class SendSmsCode {

    private SendSmsCode() {
    }

    public enum SendSmsError {
    }

    public static class RateLimit {
    }
}
