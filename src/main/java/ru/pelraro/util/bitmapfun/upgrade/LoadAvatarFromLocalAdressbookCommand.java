package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.utils.BaseRequest;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads a contact photo from the device address book for the record's email into the given stream.
 */
@LogConfig(logTag = "LoadAvatarFromLocalAdressbookCommand", logLevel = Level.D)
public class LoadAvatarFromLocalAdressbookCommand extends BaseCommand {

    /**
     * Copies the Date both on entry and on exit, so holders cannot change the stored value.
     */
    public static class ExpiryDate {
        private final Date date;

        public ExpiryDate(Date date) {
            this.date = new Date(date.getTime());
        }

        public Date getDate() {
            return new Date(date.getTime());
        }
    }

    public static class ContactNotFoundException extends Exception {
        public ContactNotFoundException(String s) {
            super(s);
        }
    }

    private final Context context;

    private OutputStream output;

    public LoadAvatarFromLocalAdressbookCommand(OutputStream outputStream, Context context, AvatarRecord params) {
        super(params);
        this.context = context;
        this.output = outputStream;
    }

    @Override
    protected Object onExecute() {
        return loadAvatar();
    }

    /**
     * Any lookup failure, a missing contacts package or a contact with no photo all give ERROR. On
     * success the data is an ExpiryDate one day ahead.
     */
    protected CommandStatus<?> loadAvatar() {
        try {
            if (PackageUtils.isPackageInstalled("com.android.contacts", context)) {
                InputStream stream = openContactPhoto(findContactId());
                if (stream != null) {
                    copyStream(stream);
                    return new CommandStatus.OK<>(new ExpiryDate(getExpiryDate()));
                }
            }
        } catch (ContactNotFoundException | IOException | IllegalArgumentException e) {
            // do nothing
        }
        return new CommandStatus.ERROR<>();

    }

    private boolean isValidEmail(String mail) {
        // A placeholder password is passed only so the credential check validates the email alone.
        return TextUtils.isEmpty(mail) ? false : Authenticator.isValidCredentials(mail, "noempty_password");
    }

    /**
     * Takes the first matching contact id; the cursor is closed on every path.
     */
    protected long findContactId() throws ContactNotFoundException, IllegalArgumentException {
        if (!isValidEmail(((AvatarRecord) getParams()).getEmail())) {
            throw new IllegalArgumentException("invalid email:" + ((AvatarRecord) getParams()).getEmail());
        }
        final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                Uri.encode(((AvatarRecord) getParams()).getEmail()));
        Cursor cursor = queryContactId(uri);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            throw new ContactNotFoundException("not find id for this email:" + ((AvatarRecord) getParams()).getEmail());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A failed query yields null instead of throwing; findContactId treats that as not found.
     */
    private Cursor queryContactId(Uri uri) {
        return new BaseRequest<Cursor, ContentResolver>(context.getContentResolver()) {
            @Override
            protected Cursor load(ContentResolver client) {
                return client.query(
                        uri,
                        new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                        null,
                        null,
                        null);
            }
        }.onErrorReturn(null).get();
    }

    private InputStream openContactPhoto(long contactId) {
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
    }

    /**
     * Copies byte by byte, then always closes both the output and the input stream. The command's
     * output cannot be written to again afterwards.
     */
    private void copyStream(InputStream inputStream) throws IOException {
        try {
            try {
                int c;
                while ((c = inputStream.read()) != -1) {
                    output.write(c);
                }
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Local photos expire one calendar day after loading.
     */
    private Date getExpiryDate() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
