package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;

/**
 * One recipient bubble of a recipient field: the address, and the name the bubble shows (the
 * address itself when there is no name).
 */
public class RecipientChip {

    final String email;
    final String name;

    /**
     * A recipient typed or pasted as text, such as {@code a@b.c} or {@code Name <a@b.c>}.
     */
    public RecipientChip(String value) {
        String email = value == null ? "" : value.trim();
        String name = null;
        EmailAddress[] addresses = AddressParser.parse(email);
        if (addresses.length == 1 && !TextUtils.isEmpty(addresses[0].getEmail())) {
            email = addresses[0].getEmail();
            name = addresses[0].getName();
        }
        this.email = email;
        this.name = TextUtils.isEmpty(name) ? email : name;
    }

    public RecipientChip(String email, String displayName) {
        this.email = email;
        this.name = TextUtils.isEmpty(displayName) ? email : displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.equals(email) ? email : name + " <" + email + ">";
    }
}
