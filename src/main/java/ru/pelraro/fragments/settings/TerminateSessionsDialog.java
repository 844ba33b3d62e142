/*
 * A confirmation dialog for ending the sessions of one profile, with no checkbox shown. The
 * profile name travels in the arguments bundle under EXTRA_PROFILE. Once the user confirms, it is
 * handed back to the target fragment through that fragment's onActivityResult, with RESULT_OK and
 * the target request code.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.RepeatConfirmDialogFragment;

public class TerminateSessionsDialog extends RepeatConfirmDialogFragment {

    public static TerminateSessionsDialog newInstance(String profile) {
        TerminateSessionsDialog fragment = new TerminateSessionsDialog();
        Bundle args = new Bundle();
        args.putInt("title", R.string.terminate_sessions);
        args.putInt("message", R.string.terminate_sessions_message);
        args.putString("EXTRA_PROFILE", profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isCheckboxShown() {
        return false;
    }

    @Override
    protected void isAttachedAndSaved() {
        // With no target fragment set, the confirmation reaches no one, because the result goes to
        // the target fragment and not to the activity.
        if (getTargetFragment() != null) {
            Intent data = new Intent();
            data.putExtra("EXTRA_PROFILE", getArguments().getString("EXTRA_PROFILE"));
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
