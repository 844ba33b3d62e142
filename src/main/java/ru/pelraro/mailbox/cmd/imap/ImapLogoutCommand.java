/*
 * Closes the given IMAP store and returns a newly constructed result object. The command passes no
 * parameters to the base class, only the store.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;

class ImapLogoutCommand extends ImapCommand {
    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return logout(store);
    }

    public ImapLogoutCommand(IMAPStore store) {
        super(null, store);
    }

    protected AppsFlyerParams logout(IMAPStore store) throws MessagingException {
        store.close();
        return new AppsFlyerParams();
    }
}
