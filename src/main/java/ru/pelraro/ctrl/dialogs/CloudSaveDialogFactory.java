/*
 * Cloud-save dialog for a single attachment. newInstance stores that attachment in the arguments,
 * and the overrides wrap it in a one-element list for the save action, anchor the completion
 * snackbar to a fixed view and always show it briefly.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.content.Attach;

public class CloudSaveDialogFactory extends SaveToCloudDialog {

    @Override
    protected Collection<Attach> getAttaches() {
        // A new list is built on each call, holding exactly the one attachment stored by
        // newInstance.
        ArrayList<Attach> attaches = new ArrayList<Attach>();
        attaches.add(getAttach());
        return attaches;
    }

    @Override
    @IdRes
    protected int getAnchorId() {
        return R.id.snackbar_anchor;
    }

    @Override
    protected int getSnackbarDuration(SaveAttachmentsToCloudCommand.SaveResult cloudLinkInfo) {
        return Snackbar.LENGTH_SHORT;
    }

    public static SaveToCloudDialog newInstance(Attach attach) {
        SaveToCloudDialog dialog = new CloudSaveDialogFactory();
        Bundle args = createArguments(0, R.string.saving_to_cloud_one);
        // The attachment goes under the same key getAttach reads, so a dialog created without
        // newInstance has no attachment to save.
        args.putSerializable("ext_attach", attach);
        dialog.setArguments(args);
        return dialog;
    }

    private Attach getAttach() {
        return (Attach) getArguments().getSerializable("ext_attach");
    }

    @Override
    protected String getCompletionMessage(SaveAttachmentsToCloudCommand.SaveResult cloudLinkInfo) {
        return getString(R.string.save_to_cloud_completed_full_one, cloudLinkInfo.getFolderName());
    }
}
