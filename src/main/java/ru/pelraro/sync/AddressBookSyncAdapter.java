/*
 * Pulls the server address book for a sync account and merges it into the device contacts.
 * onPerformSync continues only when the account supports the address book feature. syncAddressBook
 * then builds a mailbox context from the account name and its stored type, skips unauthorized
 * logins, and executes a server address book command. That command's onDone merges the received
 * contacts, requests an urgent contacts sync when both contact permissions are granted, and logs a
 * contact count event.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.ServerAddressBookCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncAdapter")
public class AddressBookSyncAdapter extends AbstractThreadedSyncAdapter {
    private final Context context;
    private final AccountManagerFacade authenticator;

	public AddressBookSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
        this.context = context;
        this.authenticator = Authenticator.getAccountManagerFacade(this.context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        if (CommonDataManager.from(context).isFeatureSupported(account.name, MailFeature.ADDRESS_BOOK, new Void[]{})) {
            syncAddressBook(account);
        }
	}

    private void syncAddressBook(Account account) {
        MailboxProfile profile = new MailboxProfile(account.name, null);
        // The type is kept as an auth token under the key type. An empty or null value falls back
        // to the default type; any other value must match an Authenticator.Type constant name, or
        // valueOf throws.
        String type = authenticator.peekAuthToken2(account, "type");
        profile.setType(TextUtils.isEmpty(type) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(type));
        MailboxContext mailboxContext = new BaseMailboxContext(profile);
        if (!MailboxProfile.isUnauthorized(mailboxContext.getProfile().getLogin(), authenticator)) {
            // The command runs inside the request that AvatarChangeResult.createRequest builds
            // around it. An unauthorized login skips the server call entirely.
            AvatarChangeResult.createRequest(context, mailboxContext, createCommand(account, mailboxContext)).execute();
        }
    }

    private ServerAddressBookCommand createCommand(final Account account, MailboxContext mailboxContext) {
        return new ServerAddressBookCommand(context, new ServerCommandEmailParams(mailboxContext)) {
            @Override
            protected void onDone() {
                // super.onDone runs first so the base command finishes its own handling before the
                // status and data are read.
                super.onDone();
                // Nothing is merged when the status is not OK or the contact list is null. An
                // empty list still goes through merging.
                if (statusOK() && getOkData().getContacts() != null) {
                    handleContacts(getOkData().getContacts());
                    // An urgent sync of the contacts authority is requested only when
                    // READ_CONTACTS and WRITE_CONTACTS are both granted.
                    if (Permission.READ_CONTACTS.isGranted(getContext()) && Permission.WRITE_CONTACTS.isGranted(getContext())) {
                        CommonDataManager.from(getContext()).requestUrgentSync(ContactsContract.AUTHORITY);
                    }
                }
            }

            @Analytics
            private void handleContacts(List<Contact> contactList) {
                // Merging uses the adapter's own context and the account name, not the command's
                // context.
                ContactsMerger contactsMerger = new ContactsMerger(AddressBookSyncAdapter.this.context, account.name, contactList);
                contactsMerger.mergeWithProvider();

                Context context = getContext();
                Map<String, String> eventParams = new LinkedHashMap<>();
                final AddressBookFragment.ContactCountEvent event = new AddressBookFragment.ContactCountEvent("50");
                // The logged size is the list size passed through the event's formatCount, not the
                // raw count.
                eventParams.put("size", String.valueOf(event.formatCount(contactList.size())));
                boolean shouldTrack = event.isEnabled();

                // The event is logged only when the command context is not a NullContextWrapper
                // and isEnabled returned false.
                if (!(context instanceof NullContextWrapper) && !shouldTrack) {
                    AnalyticsHolder.getLogger(context).logEvent("Addr_Book_Local_State", eventParams);
                }
            }
        };
    }
}
