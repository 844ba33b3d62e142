/*
 * Saves the given PIN, then uses the Google credentials API to delete a credential for each
 * account stored in the database. Deletion waits up to five seconds for the API client to connect.
 * Either connection callback releases the latch that deleteCredentials blocks on, and the client
 * is disconnected afterwards in every case. The latch is created once per instance, so only the
 * first run actually waits.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailbox.content.MailboxProfile;

public class ClearCredentialsCommand extends BaseCommand<PinCode, Void> implements GoogleApiClient.ConnectionCallbacks {

    private AccountManagerPinStorage pinStorage;
    private MailApplication application;
    private CountDownLatch latch;
    private GoogleApiClient client;

    @Override
    protected Void onExecute() {
        return clearPin();
    }

    public ClearCredentialsCommand(MailApplication application, AccountManagerPinStorage pinStorage, PinCode code) {
        super(code);
        this.pinStorage = pinStorage;
        this.application = application;
        this.latch = new CountDownLatch(1);
        this.client = new GoogleApiClient.Builder(application)
                .addConnectionCallbacks(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    protected Void clearPin() {
        pinStorage.savePin(getParams());
        deleteCredentials();
        return null;
    }

    private void deleteCredentials() {
        try {
            client.connect();
            // Deletion goes ahead only if a callback released the latch within 5 seconds; after a
            // timeout no credential is deleted. A suspension also releases the latch, so deletion
            // is attempted in that case too.
            if (latch.await(5, TimeUnit.SECONDS)) {
                for (MailboxProfile account : application.getDataManager().getAccountsFromDB()) {
                    Credential credential = buildCredential(account.getLogin());
                    // The delete calls are not awaited. The client is disconnected in finally
                    // right after the loop.
                    Auth.CredentialsApi.delete(client, credential);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            client.disconnect();
        }
    }

    private Credential buildCredential(String login) {
        Account account = new Account(login, "gmail.google.mail.app");
        // Each credential is built from the login and the password that the account manager holds
        // for that account.
        String password = application.getAccountManagerWrapper().getPassword2(account);
        return new Credential.Builder(login).setPassword(password).build();
    }

    //region Overrides of GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle bundle) {
        latch.countDown();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Counting down here as well keeps deleteCredentials from waiting out the full timeout
        // after a suspension.
        latch.countDown();
    }
    //endregion
}
