package ru.pelraro.widget;

/**
 * A view that exposes a text and can show a checked or error state.
 */
public interface ErrorCapable {

	String readText();

	void setCheckState(boolean checkState);

}
