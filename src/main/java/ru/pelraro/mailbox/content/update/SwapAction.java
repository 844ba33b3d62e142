package ru.pelraro.mailbox.content.update;

import java.io.File;

/**
 * One rename of a file swap: the file at the source path moves to the target path; rollback moves
 * it back.
 */
public class SwapAction {

    private final String mFrom;
    private final String mTo;

    public SwapAction(String from, String to) {
        mFrom = from;
        mTo = to;
    }

    /**
     * Fails when the source is missing or the target is taken.
     */
    public boolean swap() {
        File from = new File(mFrom);
        File to = new File(mTo);
        return from.exists() && !to.exists() && from.renameTo(to);
    }

    public boolean rollback() {
        File from = new File(mFrom);
        File to = new File(mTo);
        return to.exists() && !from.exists() && to.renameTo(from);
    }

    /**
     * The last resort when a rollback failed: a file left under a backup name is moved back to
     * where it came from if that is free, or else removed.
     */
    public void cleanup() {
        File to = new File(mTo);
        if (to.exists() && mTo.endsWith(SwapFiles.BACKUP_EXT)) {
            File from = new File(mFrom);
            if (from.exists() || !to.renameTo(from)) {
                to.delete();
            }
        }
    }

    @Override
    public String toString() {
        return "SwapAction{" + mFrom + " -> " + mTo + "}";
    }
}
