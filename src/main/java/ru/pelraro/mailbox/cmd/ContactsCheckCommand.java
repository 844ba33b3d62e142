/*
 * Checks whether the email address given as the command's params belongs to a system contact.
 * Without contacts-read permission it returns a result flagged noPermission without reading
 * contacts. Otherwise it scans the system contacts for an exact, case-sensitive email match and
 * stops at the first hit.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

public class ContactsCheckCommand extends BaseCommand<String, ContactsCheckCommand.ContactsResult> {

    private Context context;

    @Override
    protected ContactsResult onExecute() {
        return checkContact();
    }

    public ContactsCheckCommand(Context context, String email) {
        super(email);
        this.context = context;
    }

    protected ContactsResult checkContact()
    {
        if(!hasContactsPermission())
            return new ContactsResult(true, false);

        List<Contact> contacts = SystemContactsProviderHelper.getSystemContacts(context, true);
        for(Contact contact : contacts)
        {
            // A null email never matches, so the scan then ends with contactFound false.
            if(getParams() != null && getParams().equals(contact.getEmail()))
                return new ContactsResult(false, true);
        }
        return new ContactsResult(false, false);
    }

    protected boolean hasContactsPermission() {
        Permission permission = Permission.READ_CONTACTS;
        return permission.isGranted(context);
    }


    public static class ContactsResult
    {
        private final boolean noPermission;
        private final boolean contactFound;

        public ContactsResult(boolean noPermission, boolean contactFound) {
            this.noPermission = noPermission;
            this.contactFound = contactFound;
        }

        public boolean getNoPermission() {
            return noPermission;
        }

        public boolean getContactFound() {
            return contactFound;
        }
    }
}
