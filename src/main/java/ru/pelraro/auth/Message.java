package ru.pelraro.auth;

import android.os.Bundle;

/**
 * One message of the sign-in flow: its id, a bundle of arguments and an optional extra object.
 * {@link #dispatch(Listener)} calls the listener method its id names.
 */
public class Message {

    public enum Id {
        AUTH_SUCCEEDED {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.onAuthSucceeded(message);
            }
        },
        AUTH_STARTED {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.onAuthStarted(message);
            }
        },
        AUTH_CANCELLED {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.onAuthCancelled(message);
            }
        },
        AUTH_ERROR {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.onAuthError(message);
            }
        },
        AUTH_FAILED {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.onAuthFailed(message);
            }
        },
        AUTHENTICATE {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.onAuthenticate(message);
            }
        },
        AUTHENTICATE_OAUTH {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.authenticateOAuth(message);
            }
        },
        START_SEND_SERVER_SETTINGS {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.startSendServerSettings(message);
            }
        },
        START_LOGIN_SCREEN {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.startLoginScreen(message);
            }
        },
        START_GOOGLE_AUTH {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.startGoogleAuth(message);
            }
        },
        START_YAHOO_AUTH {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.startYahooAuth(message);
            }
        },
        START_OUTLOOK_AUTH {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.startOutlookAuth(message);
            }
        },
        START_SECOND_STEP {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.startSecondStep(message);
            }
        },
        START_DO_REGISTRATION {
            @Override
            void dispatch(Listener listener, Message message) {
                listener.startDoRegistration(message);
            }
        };

        abstract void dispatch(Listener listener, Message message);
    }

    /**
     * One method per message id; {@link MessageAdapter} gives empty ones.
     */
    public interface Listener {
        void onAuthSucceeded(Message message);

        void onAuthStarted(Message message);

        void onAuthCancelled(Message message);

        void onAuthError(Message message);

        void onAuthFailed(Message message);

        void onAuthenticate(Message message);

        void onRegistrationStarted(Message message);

        void onRegistrationSucceeded(Message message);

        void onRegistrationFailed(Message message);

        void onRegistrationError(Message message);

        void onRegistrationCancelled(Message message);

        void onCaptchaRequired(Message message);

        void onSecondStepRequired(Message message);

        void onSecondStepSucceeded(Message message);

        void onSecondStepFailed(Message message);

        void onCodeRequested(Message message);

        void onCodeReceived(Message message);

        void onPasswordRecovery(Message message);

        void onAccountSelected(Message message);

        void onLoginStarted(Message message);

        void onAccountUpdated(Message message);

        void authenticateOAuth(Message message);

        void startSendServerSettings(Message message);

        void startLoginScreen(Message message);

        void startGoogleAuth(Message message);

        void startYahooAuth(Message message);

        void startOutlookAuth(Message message);

        void startSecondStep(Message message);

        void startDoRegistration(Message message);
    }

    private final Id mId;
    private final Bundle mBundle;
    private final Object mExtra;

    public Message(Id id, Bundle bundle) {
        this(id, bundle, null);
    }

    public Message(Id id, Bundle bundle, Object extra) {
        mId = id;
        mBundle = bundle;
        mExtra = extra;
    }

    public Id getId() {
        return mId;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public Object getExtra() {
        return mExtra;
    }

    public void dispatch(Listener listener) {
        mId.dispatch(listener, this);
    }

    @Override
    public String toString() {
        return "Message{" + mId + "}";
    }
}
