/*
 * Stores the profile's transport type as user data of its account, under the key transport_type,
 * and returns an empty result object.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

class SetTransportTypeCommand extends BaseCommand<MailboxProfile, AppsFlyerParams> {

    private final Context context;

    @Override
    protected AppsFlyerParams onExecute() {
        return applyTransportType();
    }

    public SetTransportTypeCommand(Context context, MailboxProfile profile) {
        super(profile);
        this.context = context;
    }

    protected AppsFlyerParams applyTransportType() {
        Account account = new Account(getParams().getLogin(), "gmail.google.mail.app");
        Authenticator authenticator = Authenticator.getInstance(context);
        // The value is saved as the constant's name, so it reads back with valueOf of the same
        // name. The profile must have a non-null transport type.
        authenticator.setUserData(account, "transport_type", getParams().getTransportType().name());
        return new AppsFlyerParams();
    }
}
