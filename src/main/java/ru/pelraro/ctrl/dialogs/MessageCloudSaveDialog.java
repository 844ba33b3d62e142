/*
 * Cloud-save dialog for all attachments of one message. newInstance stores the message content and
 * builds a pluralised progress text from its attachment-list size. The overrides pick the
 * ATTACHMENT-disposition attachments and anchor the snackbar to the activity content view. They
 * also compare the saved count with the message's attach count to choose both the snackbar
 * duration and the completion text.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;

import gmail.google.mail.app.R;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

public class MessageCloudSaveDialog extends SaveToCloudDialog {

    @Override
    protected Collection<Attach> getAttaches() {
        return getMessageContent().getAttachList(Attach.Disposition.ATTACHMENT);
    }

    @Override
    @IdRes
    protected int getAnchorId() {
        return android.R.id.content;
    }

    @Override
    protected int getSnackbarDuration(SaveAttachmentsToCloudCommand.SaveResult cloudLinkInfo) {
        // When everything is saved the duration is LENGTH_SHORT; a partial save such as 3 of 5
        // gives LENGTH_LONG.
        return cloudLinkInfo.getSavedAttaches().size() == getMessageContent().getAttachCount() ? Snackbar.LENGTH_SHORT
                : Snackbar.LENGTH_LONG;
    }

    public static SaveToCloudDialog newInstance(Resources res, MailMessageContent messageContent) {
        SaveToCloudDialog dialog = new MessageCloudSaveDialog();
        Bundle args = createTextArguments(0, res.getQuantityString(R.plurals.saving_to_cloud,
                messageContent.getAttachList(Attach.Disposition.ATTACHMENT).size()));
        args.putSerializable("ext_message_content", messageContent);
        dialog.setArguments(args);
        return dialog;
    }

    private MailMessageContent getMessageContent() {
        return (MailMessageContent) getArguments().getSerializable("ext_message_content");
    }

    @Override
    protected String getCompletionMessage(SaveAttachmentsToCloudCommand.SaveResult cloudLinkInfo) {
        // With 5 of 5 saved, the plural full-completion text is used with quantity 5 and the
        // folder name. With 3 of 5, the partial text receives 3, 5 and the folder name in that
        // order.
        return cloudLinkInfo.getSavedAttaches().size() == getMessageContent().getAttachCount()
                ? getResources().getQuantityString(R.plurals.save_to_cloud_completed_full,
                getMessageContent().getAttachCount(),
                cloudLinkInfo.getFolderName())
                : getString(R.string.save_to_cloud_completed_part, cloudLinkInfo.getSavedAttaches().size(),
                getMessageContent().getAttachCount(), cloudLinkInfo.getFolderName());
    }
}
