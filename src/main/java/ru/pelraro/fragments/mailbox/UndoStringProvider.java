package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.io.Serializable;

/**
 * Gives the text of the undo bar shown after an action on chosen mails. It travels in dialog
 * arguments (key {@code undo_messages_provider}), so it is {@link Serializable}.
 */
public interface UndoStringProvider extends Serializable {

    String getFlagMessage(Context context);

    String getUnflagMessage(Context context);

    String getReadMessage(Context context);

    String getUnreadMessage(Context context);

    String getSpamMessage(Context context);

    String getUnspamMessage(Context context);

    String getMoveToFolderMessage(Context context, String folderName);

    String getMoveToTrashMessage(Context context);

    String getArchiveMessage(Context context);

    String getDeletedMessages(Context context);
}
