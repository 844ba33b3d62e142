/*
 * Deletes messages given as uid strings. Once the store is ready, it queues one delete command for
 * each folder in the folder-to-uids map returned by getUidsByFolder. The group's result is set to
 * OK at construction, since no delete command's result is copied into it.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.IdsProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

class DeleteMessagesGroup extends ImapFolderUidsCommand implements IdsProvider {

    public DeleteMessagesGroup(Context context, MailboxContext mailboxContext, String[] uids) {
        super(context, mailboxContext, uids);
        // Preset to OK because the delete commands don't set the group's result themselves.
        setResult(new CommandStatus.OK());
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        for (Map.Entry<String, List<Long>> currentEntry : getUidsByFolder().entrySet()) {
            // The uid list for each folder is converted to a long array before it goes to the
            // delete command.
            ImapDeleteMessagesCommand.DeleteParams params = new ImapDeleteMessagesCommand.DeleteParams(currentEntry.getKey(), toLongArray(currentEntry.getValue()));
            addCommand(new ImapDeleteMessagesCommand(params, store));
        }
    }

    @Override
    public String[] getIds() {
        // This provider's ids are the folder names involved, not the message uids.
        return getFolderNames();
    }
}
