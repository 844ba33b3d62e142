/*
 * Groups encoded message identifiers by the key component that getLogin returns and collects their
 * message ids so subclasses can act on each group. An empty input completes the command at once
 * with an OK status.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapFolderUidsCommand extends ImapCommandGroup {
    private final String[] folderNames;
    /**
     * Stays null when no names are given, because the map is only built in the non-empty branch.
     */
    private Map<String, List<Long>> uidsByFolder;

    public ImapFolderUidsCommand(Context context,
            MailboxContext mailboxContext, String[] folderNames) {
        super(context, mailboxContext);
        this.folderNames = folderNames;
        if (this.folderNames.length <= 0) {
            // With nothing to look up, every queued command is dropped and the result is set
            // directly.
            removeAllCommands();
            setResult(new CommandStatus.OK<Void>());
        } else {
            uidsByFolder = new HashMap<String, List<Long>>();
            final ImapValuesConverter converter = new ImapValuesConverter();
            for (String folderName : folderNames) {
                final FolderAccountKey key = converter.parseMessageId(folderName);
                // Example: two names that parse to the same login with ids 5 and 7 give one entry
                // mapping that login to [5, 7], kept in input order.
                List<Long> ids = uidsByFolder.get(key.getLogin());
                if (ids == null) {
                    ids = new ArrayList<Long>();
                    uidsByFolder.put(key.getLogin(), ids);
                }
                ids.add(key.getMessageId());
            }
        }
    }

    protected String[] getFolderNames() {
        // Returns a copy, so callers cannot change the array this command holds.
        return Arrays.copyOf(folderNames, folderNames.length);
    }

    protected Map<String,List<Long>> getUidsByFolder() {
        return uidsByFolder;
    }

    /**
     * Unboxes the values in list order. The list size sets the array length, so an empty list
     * yields an empty array.
     */
    protected long[] toLongArray(List<Long> value) {
        long[] result = new long[value.size()];
        for (int i = 0; i < value.size(); i++) {
            result[i] = value.get(i);
        }
        return result;
    }
}
