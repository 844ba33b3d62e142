/*
 * Action dialog tied to one mailbox profile. newInstance stores the actions, the title resource
 * and the profile in the arguments, and each picked item's intent gets that profile under
 * "EXTRA_PROFILE", so the receiver knows which profile the action targets.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;
import ru.pelraro.mailbox.content.MailboxProfile;

public class ProfileActionsDialog extends ScaleAttachDialog {

    public static ProfileActionsDialog newInstance(int titleRes, MailboxProfile profile,
                                                   ScaleAttachDialog.DialogActionItem... items) {
        ProfileActionsDialog dialog = new ProfileActionsDialog();
        Bundle args = buildArguments(titleRes, profile, items);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The actions and the profile are stored as Serializable, so both must be serializable.
     */
    protected static Bundle buildArguments(int titleRes, MailboxProfile profile,
                                           ScaleAttachDialog.DialogActionItem[] items) {
        Bundle args = new Bundle();
        args.putSerializable("actions", items);
        args.putInt("title_res_id", titleRes);
        args.putSerializable("EXTRA_PROFILE", profile);
        return args;
    }

    @Override
    protected void onItemPicked(Intent intent, int which) {
        intent.putExtra("EXTRA_PROFILE", getArguments().getSerializable("EXTRA_PROFILE"));
    }

}
