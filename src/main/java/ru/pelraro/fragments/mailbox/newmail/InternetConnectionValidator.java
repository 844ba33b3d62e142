/*
 * Passes only while DeviceUtils reports a network for the stored Context; otherwise it returns the
 * restore-connection message. The Void argument is ignored, and since Void can only be null,
 * callers pass null.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import gmail.google.mail.app.R;

import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.registration.validator.UserDataValidator;

public class InternetConnectionValidator extends UserDataValidator<Void> {

    private static final long serialVersionUID = 4412187425005945218L;

    /**
     * Transient keeps the Context out of any Java serialization of this validator.
     */
    private final transient Context context;

    public InternetConnectionValidator(Context context) {
        this.context = context;
    }

    @Override
    public Result getValidationResult(Void value) {

        if (DeviceUtils.isNetworkAvailable(context)) {
            return new OkResult();
        }
        return new ResStrResult(R.string.mapp_restore_inet);
    }
}
