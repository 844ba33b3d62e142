/*
 * Opens a thread on its first mail. On the first sync that finds the data source non-empty, the
 * message at position 0 becomes the current header, and normal syncing follows. setCurrentHeader
 * starts a nested sync before the outer super call. The flag is not saved, so a recreated instance
 * jumps to position 0 again.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailMessage;

public class ReadThreadFirstMailActivity extends ReadThreadMailsActivity {

    private boolean firstMailShown = false;

    @Override
    protected void syncCurrentPage() {
        applyResourcesConfiguration();
        if (!firstMailShown && ((RegularMailMessagesAdapter) getAdapter().getAdapter().getDataSource()).getItemCount() > 0) {
            firstMailShown = true;
            MailMessage mailMessage = (MailMessage) ((RegularMailMessagesAdapter) getAdapter().getAdapter().getDataSource()).getStateForPosition(0);
            setCurrentHeader(new MailViewFragment.MailMessageHeaderInfo(mailMessage));
        }
        super.syncCurrentPage();
    }
}
