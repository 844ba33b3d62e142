package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.AddressBookActivity;

/**
 * J18: the system's sync of the account's contacts (the manifest's sync adapter service) loads
 * the address book from the mail server into the app's contacts, and the address book screen
 * offers them: a contact picked there goes back to the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookSyncTest {

    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mServer.signIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void syncedContactIsPickedInTheAddressBook() throws Exception {
        mServer.replies.put("/api/v1/addressbook", "{\"status\":200,\"body\":{\"contacts\":["
                + "{\"email\":\"bob@y.ru\",\"first_name\":\"Bob\",\"last_name\":\"Smith\",\"priority\":5,"
                + "\"phones\":[{\"type\":2,\"phone_number\":\"+79001234567\"}]}]}}");
        final SyncResult[] finished = {null};
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // the system's sync manager is who starts a sync
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter"))).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
            }
        }, "gmail.google.mail.app.contacts", new Account(LocalMailServer.LOGIN, "gmail.google.mail.app"), new Bundle());
        LocalMailServer.waitFor(() -> finished[0] != null);
        // the contact's phone is stored with it
        Cursor phone = mServer.app.getContentResolver().query(Contact.CONTENT_URI.buildUpon().appendPath("contact_phones")
                .appendPath(LocalMailServer.LOGIN).appendPath("bob@y.ru").build(), new String[]{"phone_number"}, null, null, null);
        assertEquals(1, phone.getCount());
        phone.moveToFirst();
        assertEquals("+79001234567", phone.getString(0));
        phone.close();

        // the user let the app read the contacts: the screen lists them without asking
        shadowOf(mServer.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        final AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) book.findViewById(R.id.list);
        LocalMailServer.waitFor(() -> {
            list.layout(0, 0, 1000, 2000);
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
        assertEquals("bob@y.ru", shadowOf(book).getResultIntent().getStringExtra("contact_email"));
    }
}
