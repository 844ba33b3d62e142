package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Offered when an account's sign-in is no longer accepted: sign in again, disconnect the account,
 * or leave it for now. The choice goes back as the "extra_item_click_action" extra.
 */
public class UpdateCredentialsDialog extends ScaleAttachDialog {

    /**
     * What the user can do about an account whose credentials are refused.
     */
    public enum UpdateCredentialsActions implements DialogActionItem {
        SIGN_IN(R.string.update_credentials_sign_in),
        DISCONNECT(R.string.update_credentials_disconnect),
        CANCEL(R.string.cancel);

        private final int mTitle;

        UpdateCredentialsActions(int title) {
            mTitle = title;
        }

        @Override
        public String toString(Context context) {
            return context.getString(mTitle);
        }

        @Override
        public String getTag(Context context) {
            return name();
        }

        @Override
        public int getIconResId() {
            return 0;
        }
    }

    public static UpdateCredentialsDialog newInstance(Context context, MailboxProfile profile) {
        UpdateCredentialsDialog dialog = new UpdateCredentialsDialog();
        Bundle args = new Bundle();
        args.putString("title_string", context.getString(R.string.check_credentials, profile.getLogin()));
        args.putSerializable("actions", UpdateCredentialsActions.values());
        args.putSerializable("EXTRA_PROFILE", profile);
        dialog.setArguments(args);
        return dialog;
    }
}
