package ru.pelraro.auth;

import android.os.Bundle;

/**
 * Receives the result bundle of a sign-in task on the main thread.
 */
public interface ResultCallback2 {

    void onResult(Bundle result);
}
