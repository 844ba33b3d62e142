package ru.pelraro.fragments.mailbox;

import android.content.Context;

import gmail.google.mail.app.R;

/**
 * Builds undo messages for actions on threads from plural resources, choosing the plural form by
 * the number of chosen threads.
 */
public class ThreadsUndoStringProvider implements UndoStringProvider {

    private static final long serialVersionUID = 3408811642563204155L;
    private int count;

    ThreadsUndoStringProvider(int count) {
        this.count = count;
    }

    @Override
    public String getFlagMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadFlag, count);
    }

    @Override
    public String getUnflagMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadUnflag, count);
    }

    @Override
    public String getReadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadRead, count);
    }

    @Override
    public String getUnreadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadUnread, count);
    }

    @Override
    public String getSpamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadSpam, count);
    }

    @Override
    public String getUnspamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadUnspam, count);
    }

    @Override
    public String getMoveToFolderMessage(Context context, String folderName) {
        // The plural string holds one format slot for folderName.
        return String.format(context.getResources().getQuantityString(R.plurals.undoThreadMovedToFolder, count), folderName);
    }

    @Override
    public String getMoveToTrashMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadMovedToTrash, count);
    }

    @Override
    public String getArchiveMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadArchived, count);
    }

    @Override
    public String getDeletedMessages(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadRemoved, count);
    }
}
