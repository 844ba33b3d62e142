package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import gmail.google.mail.app.R;

import ru.pelraro.uikit.dialog.CustomDialog;

/**
 * Password prompt dialog. Positive and negative actions are hooks for subclasses, and cancel is
 * treated as negative.
 */
public class BaseFormDialog extends AbstractAccessDialogFragment implements View.OnFocusChangeListener {
    private EditText passwordInput;

    /**
     * Stores resource ids. Only "title" is read in this class.
     */
    protected static Bundle createArguments(int titleId, int messageId) {
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("message", messageId);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        // The inflater uses the builder's context, so the view picks up the dialog's theme.
        View view = createContentView(LayoutInflater.from(builder.getContext()));
        builder.setTitle(getTitleText());
        builder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveAction();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegativeAction();
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Routes back-press cancellation to the fragment's onCancel, which runs
                        // the negative action.
                        BaseFormDialog.this.onCancel(dialog);
                    }
                })
                .setView(view);
        return builder.create().getDialog();
    }

    protected View createContentView(LayoutInflater layoutInflater) {
        // Inflated without a parent because the builder attaches the view.
        View view = layoutInflater.inflate(R.layout.dlg_folder_pass, null, false);
        EditText passwordInput = (EditText) view.findViewById(R.id.text);
        // The focus listener raises the keyboard, and setPasswordInput exposes the field to
        // subclasses.
        passwordInput.setOnFocusChangeListener(this);
        setPasswordInput(passwordInput);
        return view;
    }

    public void setPasswordInput(EditText passwordInput) {
        this.passwordInput = passwordInput;
    }

    public EditText getPasswordInput() {
        return passwordInput;
    }

    /**
     * Empty by default. Runs both for Cancel and for cancelling the dialog.
     */
    protected void onNegativeAction() {
    }

    protected void onPositiveAction() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onNegativeAction();
    }

    public CharSequence getTitleText() {
        return getString(getArguments().getInt("title"));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Forces the soft keyboard to stay visible once the field gets focus. It is skipped if the
        // dialog or window is not available yet.
        if (hasFocus) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                    window.setSoftInputMode(mode);
                }
            }
        }
    }
}
