/*
 * Records which message keys in one folder correspond to which keys in another. Key lists are
 * built from appended UIDs or raw UIDs and paired index by index. They are stored with the middle
 * component set to 0 so that lookups ignore it, and mapUid puts the caller's own value back on the
 * way out.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.AppendUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UidMapping {
    /**
     * Every key and value stored here has 0 in the middle constructor position.
     */
    private final Map<FolderAccountKey, FolderAccountKey> uidMap = new HashMap<FolderAccountKey, FolderAccountKey>();

    public void mapUids(List<FolderAccountKey> originalMessages, List<FolderAccountKey> destMessages) {
        // The two lists must pair one to one; a size mismatch throws before anything is stored.
        if (originalMessages.size() != destMessages.size()) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < originalMessages.size(); i++) {
            final FolderAccountKey original = originalMessages.get(i);
            final FolderAccountKey dest = destMessages.get(i);
            // A repeated original key overwrites its earlier mapping.
            uidMap.put(
                    new FolderAccountKey(original.getLogin(), 0, original.getMessageId()),
                    new FolderAccountKey(dest.getLogin(), 0, dest.getMessageId())
            );
        }
    }

    public List<FolderAccountKey> uidsFromAppend(String destFolder, AppendUID[] uidList) {
        ArrayList<FolderAccountKey> result = new ArrayList<FolderAccountKey>(uidList.length);
        for (AppendUID uid : uidList) {
            // destFolder fills the first constructor position, the one that getLogin reads back.
            result.add(new FolderAccountKey(destFolder, 0, uid.uid));
        }
        return result;
    }

    public List<FolderAccountKey> uidsFromLongs(String original, long[] uids) {
        ArrayList<FolderAccountKey> result = new ArrayList<FolderAccountKey>(uids.length);
        for (long uid : uids) {
            result.add(new FolderAccountKey(original, 0, uid));
        }
        return result;
    }

    public void merge(UidMapping  mapping) {
        // Entries from the other mapping replace existing entries that have equal keys.
        uidMap.putAll(mapping.uidMap);
    }

    public FolderAccountKey mapUid(FolderAccountKey messageId) {
        final FolderAccountKey dest = uidMap.get(new FolderAccountKey(messageId.getLogin(), 0, messageId.getMessageId()));
        // Example: after mapping (A,0,5) to (B,0,9), looking up (A,3,5) gives (B,3,9). An unmapped
        // key returns null.
        return dest != null ? new FolderAccountKey(dest.getLogin(), messageId.getFolderId(), dest.getMessageId()) : dest;
    }
}
