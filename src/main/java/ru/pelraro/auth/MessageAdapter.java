/*
 * Implements every Message.Listener callback as an empty method. A handler can then extend it and
 * override only the messages it handles; every other message is ignored.
 */
package ru.pelraro.auth;

public class MessageAdapter implements Message.Listener {

    @Override
    public void onAuthSucceeded(Message message) {
        //nop
    }

    @Override
    public void onAuthStarted(Message message) {
        //nop
    }

    @Override
    public void onAuthCancelled(Message message) {
        //nop
    }

    @Override
    public void onAuthError(Message message) {
        //nop
    }

    @Override
    public void onAuthFailed(Message message) {
        //nop
    }

    /**
     * Not overridden by BaseAuthFragment's listener, so an AUTHENTICATE message sent to such a
     * fragment does nothing there; the host Activity is the one that handles it.
     */
    @Override
    public void onAuthenticate(Message message) {
        //nop
    }

    @Override
    public void onRegistrationStarted(Message message) {
        //nop
    }

    @Override
    public void onRegistrationSucceeded(Message message) {
        //nop
    }

    @Override
    public void onRegistrationFailed(Message message) {
        //nop
    }

    @Override
    public void onRegistrationError(Message message) {
        //nop
    }

    @Override
    public void onRegistrationCancelled(Message message) {
        //nop
    }

    /**
     * Captcha, second-step and code callbacks are also left empty by BaseAuthFragment's listener.
     * A screen that needs them has to override them in its own adapter.
     */
    @Override
    public void onCaptchaRequired(Message message) {
        //nop
    }

    @Override
    public void onSecondStepRequired(Message message) {
        //nop
    }

    @Override
    public void onSecondStepSucceeded(Message message) {
        //nop
    }

    @Override
    public void onSecondStepFailed(Message message) {
        //nop
    }

    @Override
    public void onCodeRequested(Message message) {
        //nop
    }

    @Override
    public void onCodeReceived(Message message) {
        //nop
    }

    @Override
    public void onPasswordRecovery(Message message) {
        //nop
    }

    @Override
    public void onAccountSelected(Message message) {
        //nop
    }

    @Override
    public void onLoginStarted(Message message) {
        //nop
    }

    @Override
    public void onAccountUpdated(Message message) {
        //nop
    }

    @Override
    public void authenticateOAuth(Message message) {
        //nop
    }

    @Override
    public void startSendServerSettings(Message message) {
        //nop
    }

    /**
     * The start-screen callbacks (login, Google, Yahoo, Outlook, second step, registration) do
     * nothing here either. They take effect only in a listener that overrides them.
     */
    @Override
    public void startLoginScreen(Message message) {
        //nop
    }

    @Override
    public void startGoogleAuth(Message message) {
        //nop
    }

    @Override
    public void startYahooAuth(Message message) {
        //nop
    }

    @Override
    public void startOutlookAuth(Message message) {
        //nop
    }

    @Override
    public void startSecondStep(Message message) {
        //nop
    }

    @Override
    public void startDoRegistration(Message message) {
        //nop
    }

}
