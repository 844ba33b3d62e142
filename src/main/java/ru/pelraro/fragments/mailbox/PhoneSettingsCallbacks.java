package ru.pelraro.fragments.mailbox;

/**
 * The host of the phone number screens: it moves between the steps of changing an account's
 * phone number (confirm the old number, enter the new one, confirm it) and saves the result.
 */
public interface PhoneSettingsCallbacks {

    /**
     * Goes back to the first step, entering a number.
     */
    void returnToChangePhone();

    /**
     * Shows the step where the code sent to the account's current number is entered.
     */
    void showPhoneCodeConfirm(String regToken, int codeLength, int waitSeconds);

    /**
     * The current number is confirmed; shows the step where the new number is entered.
     */
    void showOldPhoneConfirm(String regTokenCheck);

    /**
     * A code was sent to the new number; shows the step where it is entered.
     */
    void showNewPhoneConfirm(String regTokenCheck, String regToken, int codeLength, int waitSeconds, String phone);

    /**
     * The new number is confirmed and becomes the account's number.
     */
    void onPhoneChanged(String phone);
}
