package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Told when the user picks an account in the accounts list.
 */
public interface MailboxProfileListener {
    void onProfileSelected(MailboxProfile profile);
}
