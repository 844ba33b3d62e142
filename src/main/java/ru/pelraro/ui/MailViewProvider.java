package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * A screen that shows a mail: gives the mail view fragment currently on screen, or null.
 */
public interface MailViewProvider {
    MailViewFragment getMailViewFragment();
}
