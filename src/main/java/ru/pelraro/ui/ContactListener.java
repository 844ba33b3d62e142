package ru.pelraro.ui;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Told when the user picks a contact in the address book.
 */
public interface ContactListener {
    void onContactClicked(Contact contact);
}
