package ru.pelraro.registration.ui;

/**
 * Switches a confirmation screen between the confirmation by SMS code and by secret question.
 */
public interface ConfirmSwitcherInterface {
    void switchToCodeFragment();

    void switchToQuestionFragment();
}
