package ru.pelraro.ui;

/**
 * Marks a screen that shows tutorial fragments over its content and lets a tap remove them.
 */
public interface TutorialHost {
}
