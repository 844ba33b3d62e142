package ru.pelraro.auth;

/**
 * Takes the messages of the sign-in screens: a fragment hands its requests to the activity, the
 * activity hands the progress and results back to the fragments.
 */
public interface MessageHandler {

    void onMessageHandle(Message message);
}
