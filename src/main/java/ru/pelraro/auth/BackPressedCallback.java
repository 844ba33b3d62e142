package ru.pelraro.auth;

/**
 * A screen part that handles the back key itself.
 */
public interface BackPressedCallback {

    /**
     * @return true when the back press was handled and the activity must not take it
     */
    boolean onBackPressed();
}
