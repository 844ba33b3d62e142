/*
 * Gives an object a string tag name.
 */
package ru.pelraro.fragments.settings.pin;

public interface PinTagProvider {
    String getTagName();
}
