package ru.pelraro.uikit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The platform alert dialog (Lollipop and later) built from collected params, driven through
 * {@link CustomDialog}.
 */
public class ModernDialog implements CustomDialog {

    private final AlertDialog mDialog;
    private final boolean mFullScreen;

    public ModernDialog(DialogController.AlertParams params, int themeResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(params.context,
                ThemedAlertDialog.resolveThemeId(params.context, themeResId))
                .setTitle(params.title)
                .setMessage(params.message)
                .setCancelable(params.cancelable)
                .setOnCancelListener(params.onCancelListener);
        if (params.icon != null) {
            builder.setIcon(params.icon);
        } else if (params.iconId != 0) {
            builder.setIcon(params.iconId);
        }
        if (params.positiveButtonText != null) {
            builder.setPositiveButton(params.positiveButtonText, params.positiveButtonListener);
        }
        if (params.negativeButtonText != null) {
            builder.setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
        }
        if (params.neutralButtonText != null) {
            builder.setNeutralButton(params.neutralButtonText, params.neutralButtonListener);
        }
        if (params.items != null && params.checked) {
            builder.setSingleChoiceItems(params.items, params.checkedItem, params.onClickListener);
        } else if (params.adapter != null) {
            builder.setAdapter(params.adapter, params.onClickListener);
        }
        if (params.view != null) {
            builder.setView(params.view);
        }
        mDialog = builder.create();
        mFullScreen = params.fullScreen;
    }

    @Override
    public Dialog getDialog() {
        return mDialog;
    }

    @Override
    public Context getContext() {
        return mDialog.getContext();
    }

    @Override
    public void setMessage(CharSequence message) {
        mDialog.setMessage(message);
    }

    @Override
    public void setMessageResId(int messageId) {
        mDialog.setMessage(getContext().getText(messageId));
    }

    @Override
    public boolean isShowing() {
        return mDialog.isShowing();
    }

    @Override
    public void show() {
        mDialog.show();
        if (mFullScreen && mDialog.getWindow() != null) {
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public TextView getMessageView() {
        return (TextView) mDialog.findViewById(android.R.id.message);
    }

    @Override
    public void setTitle(int titleId) {
        mDialog.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        mDialog.setTitle(title);
    }

    @Override
    public Button getButton(int whichButton) {
        return mDialog.getButton(whichButton);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        mDialog.setButton(whichButton, text, listener);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public void cancel() {
        mDialog.cancel();
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        mDialog.setOnShowListener(listener);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }

    @Override
    @Deprecated
    public void setLegacyButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }
}
