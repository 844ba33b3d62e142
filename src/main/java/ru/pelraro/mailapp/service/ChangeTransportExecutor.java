/*
 * Handles a remote command intent carrying an account name and a transport name: it loads that
 * account from the database, switches its transport and saves the result back. An intent missing
 * either extra, or naming an unknown account, changes nothing.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ChangeTransportExecutor", logLevel = Level.D)
class ChangeTransportExecutor implements RemoteCommandService.RemoteCommandExecutor {

    @Override
    public void execute(Context context, Intent intent) {
        final String accountName = intent.getStringExtra("account");
        final String transport = intent.getStringExtra("transport");

        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(transport)) {
            changeTransport(context, accountName, transport);
        }
    }

    private void changeTransport(Context context, String accountName, String transport) {
        CommonDataManager manager = CommonDataManager.from(context);
        MailboxProfile profile = manager.getAccountFromDB(accountName);
        if (profile != null) {
            // Enum.valueOf throws IllegalArgumentException unless the extra exactly matches a
            // constant name, and the profile that switchTransport returns is the one that gets
            // saved.
            profile = profile.switchTransport(MailboxProfile.TransportType.valueOf(transport));
            manager.setAccount(profile);
        }
    }
}
