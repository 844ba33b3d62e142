/*
 * Extends the per-account mail-data wipe so that the account itself is removed as well. request
 * first blocks on a pending account-removal future, then runs the inherited deletion of
 * attachments, contents, messages, folders and threads. After that it deletes the profile row and
 * the account's contacts, unregisters the account through SettingsUtil, and clears the account's
 * attachments folder. The response carries the boolean outcome of the account removal rather than
 * a row count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.push.SettingsUtil;

@ExecutionPool(pool = "DATABASE")
public class ClearProfileCommand extends ClearProfileDataCommand{

    private AccountManagerFuture<Boolean> accountRemovalFuture;

    /**
     * Blocks until the future completes. Cancellation, I/O and authenticator failures are printed
     * and reported as false.
     */
    private boolean awaitRemovalResult() {
        boolean removalResult = false;
        try {
            removalResult = accountRemovalFuture.getResult();
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            e.printStackTrace();
        }
        return removalResult;
    }

    private void deleteContacts() {
        getContext().getContentResolver().delete(Contact.CONTENT_URI, "account= ?",
                new String[] {getParams().getLogin()});
    }

    private void deleteProfile() throws SQLException{
        Dao<MailboxProfile, String> profileDao = getDao(MailboxProfile.class);
        profileDao.delete(getParams());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao)
            throws SQLException {
        // The removal result is awaited before any deletion starts. The stored data is then
        // cleared whether the removal succeeded or not.
        final boolean removalResult = awaitRemovalResult();
        super.request(dao);
        deleteProfile();
        deleteContacts();
        SettingsUtil.unregisterAccount(getContext(), getParams());
        AttachmentHelper.clearAttachmentsFolder(getContext(), getParams().getLogin());
        return new AsyncDbHandler.CommonResponse<>(removalResult);
    }

    protected ClearProfileCommand() {
        super(null, null);
    }
}
