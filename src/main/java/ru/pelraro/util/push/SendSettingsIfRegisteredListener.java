/*
 * Reacts to the push transport's registration callbacks. Only a successful registration does
 * anything: it fetches the current MailboxProfile from the application and passes it to
 * SettingsUtil.registerAccount. Failure and unregistration callbacks do nothing.
 */
package ru.pelraro.util.push;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SendSettingsIfRegisteredListener implements PushMessagesTransport.RegistrationListener {

    private final Context mContext;

    public SendSettingsIfRegisteredListener(Context context) {
        mContext = context;
    }

    @Override
    public void onRegistered() {
        MailboxProfile profile = ((MailApplication) mContext.getApplicationContext()).getMailboxContext().getProfile();
        // With no current profile there is no account to register, so nothing is sent.
        if (profile != null) {
            SettingsUtil.registerAccount(mContext, profile);
        }
    }

    @Override
    public void onCannotRegister(Exception e) {
        // nothing
    }

    @Override
    public void onUnregistered() {
        // nothing
    }

    @Override
    public void onCannotUnregister(Exception e) {
        // nothing
    }
}
