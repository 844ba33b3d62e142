/*
 * Single back-press hook that returns a boolean to its caller.
 */
package ru.pelraro.ui;

public interface BackPressHandler {
	boolean handleBackPressed();
}
