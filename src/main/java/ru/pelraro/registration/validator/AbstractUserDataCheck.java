/*
 * Adapts a UserDataValidator to the ICheckable field-check contract. onCheck validates the
 * EditText's current text, and on failure passes the localized message to the subclass through
 * addError and returns false. On success it adds nothing and returns true.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.widget.EditText;

import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.util.log.Log;

public abstract class AbstractUserDataCheck implements ICheckable {

    private static final Log LOG = Log.getLog(AbstractUserDataCheck.class);

    private UserDataValidator validator;

    public AbstractUserDataCheck(UserDataValidator validator) {
        this.validator = validator;
    }

    @Override
    public boolean onCheck(EditText field) {
        UserDataValidator.Result result = validator.getValidationResult(field.getText().toString());

        // getContext is called only on this error path, because only an error Result needs
        // resources to build its message.
        if (result.isError()) {
            addError(result.getErrorMessage(getContext()));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Receives the already-resolved message text; it is called at most once for each failed
     * onCheck.
     */
    protected abstract void addError(String warning);

    protected abstract Context getContext();

}
