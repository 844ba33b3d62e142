/*
 * Checks a PIN: onExecute passes the PinCode given as params to the stored
 * AccountManagerPinStorage's checkPin and returns the CheckPinStatus it produces.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;

public class CheckPinStatusCommand extends BaseCommand<PinCode, CheckPinStatus> {

    private AccountManagerPinStorage pinChecker;

    @Override
    protected CheckPinStatus onExecute() {
        return checkPinStatus();
    }

    public CheckPinStatusCommand(AccountManagerPinStorage storage, PinCode pinCode) {
        super(pinCode);
        // The storage is only used when the command executes, not at construction.
        pinChecker = storage;
    }

    protected CheckPinStatus checkPinStatus() {
        return pinChecker.checkPin(getParams());
    }
}
