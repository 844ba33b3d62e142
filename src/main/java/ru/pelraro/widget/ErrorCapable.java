package ru.pelraro.widget;

/**
 * A registration field that names itself (its hint, or its label's text) and can be marked as
 * holding a wrong value; the registration form marks and clears its fields through it.
 */
public interface ErrorCapable {

	String getHintText();

	void setError(boolean error);

}
