/*
 * Supplies undo messages for an action on a number of mails. Each message is a plural resource
 * chosen by the stored count, so the wording agrees with the number; for example, in English a
 * count of 1 picks the singular form. The count is the only state, and it is kept with the
 * serialized provider.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import gmail.google.mail.app.R;

public class MailsUndoStringProvider implements UndoStringProvider {

    private static final long serialVersionUID = -5142187904839408545L;
    /**
     * Number of affected mails. Every method uses it to select the plural form, and no method
     * changes it after construction.
     */
    private int count;

    /**
     * Package-private, so providers are created only from this package.
     */
    MailsUndoStringProvider(int count) {
        this.count = count;
    }

    @Override
    public String getFlagMessage(Context context) {
        // No format arguments are passed, so the chosen string is returned exactly as the resource
        // defines it.
        return context.getResources().getQuantityString(R.plurals.undoMessageFlag, count);
    }

    @Override
    public String getUnflagMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMessageUnflag, count);
    }

    @Override
    public String getReadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMessageRead, count);
    }

    @Override
    public String getUnreadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMessageUnread, count);
    }

    @Override
    public String getSpamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMessageSpam, count);
    }

    @Override
    public String getUnspamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMessageUnspam, count);
    }

    @Override
    public String getMoveToFolderMessage(Context context, String folderName) {
        // The chosen plural string is then used as a format pattern, with the folder name as its
        // only argument, formatted in the default locale.
        return String.format(context.getResources().getQuantityString(R.plurals.undoMessageMovedToFolder, count), folderName);
    }

    @Override
    public String getMoveToTrashMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMessageMovedToTrash, count);
    }

    @Override
    public String getArchiveMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMessageArchived, count);
    }

    @Override
    public String getDeletedMessages(Context context) {
        // Picks the plural form of the message for removed mails.
        return context.getResources().getQuantityString(R.plurals.undoMessageRemoved, count);
    }
}
