/*
 * Mirrors the mail address book into the system contacts provider. onRunTask checks contacts
 * permissions, provider availability and the ADDRESS_BOOK feature for the task's account, then
 * runs syncAccounts through a BaseRequest. When sync is enabled in settings, each account's
 * contacts are loaded, converted to ContactEntry objects and handed to
 * ContactManager.syncContacts. When it is disabled, the account's raw contacts and settings are
 * deleted instead. A per-account sync marker, stored as an auth token string, tells a first sync
 * (0) from later ones (1).
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.gcm.TaskParams;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.BaseRequest;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncSystemContactsTaskService")
public class SyncSystemContactsTaskService extends GcmTaskServiceWrapper {

    @Override
    public int onRunTask(final TaskParams params) {
        int result = 0;
        Account account = params.getExtras().getParcelable("bundle_account");
        if (account != null) {
            final Context context = getApplicationContext();
            if (!Permission.READ_CONTACTS.isGranted(context) || !Permission.WRITE_CONTACTS.isGranted(context)) {
                // Return codes follow GcmNetworkManager: 1 asks for a reschedule when either
                // contacts permission is missing, and 2 marks failure when the provider is
                // unavailable.
                result = 1;
            } else if (!ContactManager.isContactsProviderAvailable(context)) {
                result = 2;
            } else if (CommonDataManager.from(getApplicationContext()).isFeatureSupported(account.name, MailFeature.ADDRESS_BOOK)) {
                result = new BaseRequest<Integer, Context>(context) {
                    @Override
                    protected Integer load(final Context param) {
                        syncAccounts(param, BaseSettingsActivity.isContactsSyncEnabled(param));
                        return 0;
                    }
                }.onErrorReturn(2).get();
            }
        } else {
            throw new IllegalArgumentException("task cannot be executed without account");
        }
        return result;
    }

    private void syncAccounts(Context context, boolean syncEnabled) {
        // Iterates every account of this type known to the account manager, independent of the
        // account in the task extras.
        for (Account account : Authenticator.getAccountManager(context.getApplicationContext()).getAccountsByType2("gmail.google.mail.app")) {
            if(syncEnabled) {
                final List<Contact> mailingListContacts = loadContacts(getApplicationContext(), account.name);
                syncContacts(account, mailingListContacts);
            } else {
                ContactManager.deleteRawContacts(context, account);
                ContactManager.deleteSettings(context, account);
                // Resetting the marker to 0 makes the next enabled sync count as a first sync
                // again.
                SyncSystemContactsTaskService.setSyncMarker(context, account, 0L);
            }
        }
    }

    private void syncContacts(final Account account, final List<Contact> contacts) {
        final long currentSyncMarker = getSyncMarker(account);
        if (currentSyncMarker == 0L) {
            // The ungrouped-contacts visibility is turned on only during a first sync.
            ContactManager.setUngroupedVisible(getApplicationContext(), account, true);
        }
        final List<ContactEntry> contactEntries = buildContactEntries(account.name, contacts);
        ContactManager.syncContacts(getApplicationContext(), account.name, contactEntries, 0L);
        // The marker is set only after syncContacts returns, so a throw before this line leaves
        // the marker at its first-sync value.
        setSyncMarker(getApplicationContext(), account, 1L);
    }

    private List<ContactEntry> buildContactEntries(String account, List<Contact> mailingListContacts) {
        final List<ContactEntry> contactEntries = new ArrayList<>();
        for (final Contact contact : mailingListContacts) {
            String email = contact.getEmail();
            // The raw contact id is the int hash of account name plus email, widened to long, so
            // the same pair maps to the same id on every run. For example, account a and email b
            // hash "ab" to 97 * 31 + 98 = 3105. Different pairs can share a hash, and a null email
            // is concatenated as the text null.
            final long rawContactTestId = (account + email).hashCode();
            final String name = contact.getName();
            final String familyName = contact.getLastName();
            final String nick = contact.getNick();
            final String avatarUrl = AvatarUrlCreator.createUrl(getApplicationContext(), email, name, AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getSize());
            final List<ContactEntry.ContactField> phoneNumbers = new ArrayList<>();
            for (final Phone phone : contact.getPhones()) {
                phoneNumbers.add(new ContactEntry.ContactField(phone.getPhoneNumber(), phone.getType()));
            }
            final ContactEntry entry = ContactEntry.create(null, name, familyName, nick, email, avatarUrl, (long) rawContactTestId, phoneNumbers);
            contactEntries.add(entry);
        }
        return contactEntries;
    }

    private static List<Contact> loadContacts(final Context context, final String account) {
        final String[] projection = new String[]{
                "_id",
                "email",
                "name",
                "lastname",
                "display_name",
                "priority",
                "account"
        };
        final String where = "account = ?";
        final String[] args = new String[]{account};
        final Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, projection, where, args, null);
        final List<Contact> list = new ArrayList<>();
        // A null cursor yields an empty list. The loop also handles an empty cursor, since
        // isAfterLast is true once moveToFirst fails.
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(readContact(cursor));
            }
            cursor.close();
        }
        return list;
    }

    private static Contact readContact(final Cursor cursor) {
        final String email = cursor.getString(cursor.getColumnIndex("email"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
        // The display_name column is read into the contact's nick.
        final String nick = cursor.getString(cursor.getColumnIndex("display_name"));
        final int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        final String account = cursor.getString(cursor.getColumnIndex("account"));
        return new Contact(email, name, lastName, nick, priority, account);
    }

    private long getSyncMarker(final Account account) {
        final AccountManagerFacade accountManager = Authenticator.getAccountManager(getApplicationContext());
        final String markerString = accountManager.peekAuthToken2(account, "ru.pelraro.android.sync.marker");
        if (!TextUtils.isEmpty(markerString)) {
            // A stored marker that is not a decimal number makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(markerString);
        }
        return 0L;
    }

    private static void setSyncMarker(final Context context, final Account account, final long marker) {
        final AccountManagerFacade accountManager = Authenticator.getAccountManager(context.getApplicationContext());
        accountManager.setAuthTokenForAccount(account, "ru.pelraro.android.sync.marker", Long.toString(marker));
    }
}
