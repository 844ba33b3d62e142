package ru.pelraro.registration.ui;

/**
 * A screen that shows a blocking progress for its fragments.
 */
public interface ProgressActivityInterface {
    void showProgress(String message);

    void dismissProgress();
}
