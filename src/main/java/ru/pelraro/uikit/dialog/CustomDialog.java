/*
 * Defines the dialog operations shared by the module's dialogs, plus DialogBuilder, which collects
 * title, message, icon, buttons, list items and a custom view into one
 * DialogController.AlertParams. The params' context is wrapped in the resolved dialog theme, so
 * text loaded through the builder and views inflated from getContext() use that theme. create()
 * hands the builder's theme id and params to a DialogFactory, by default DialogFactorySelector,
 * which picks the implementation. show() creates and shows in one call.
 */
package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Implemented directly by ThemedAlertDialog, and by DatePickerDialogWrapper, which forwards every
 * call to a dialog built by DialogBuilder.
 */
public interface CustomDialog extends DialogInterface {
    /**
     * The underlying Android Dialog; ThemedAlertDialog returns itself.
     */
    Dialog getDialog();

    Context getContext();

    void setMessage(CharSequence message);

    void setMessageResId(int messageId);

    boolean isShowing();

    void show();

    void dismiss();

    TextView getMessageView();

    void setTitle(int titleId);

    void setTitle(CharSequence title);

    Button getButton(int whichButton);

    void setButton(int whichButton, CharSequence text, OnClickListener listener);

    void setCancelable(boolean cancelable);

    void setCanceledOnTouchOutside(boolean cancel);

    void cancel();

    void setOnShowListener(OnShowListener listener);

    void setOnCancelListener(OnCancelListener listener);

    void setOnDismissListener(OnDismissListener listener);

    /**
     * ThemedAlertDialog maps this call to the positive button.
     */
    @Deprecated
    void setLegacyButton(CharSequence text, OnClickListener listener);

    public static class DialogBuilder {
        private final DialogController.AlertParams params;
        private int themeResId;

        public DialogBuilder(Context context) {
            // The theme is resolved here already, so themeResId stores the resolved id; the
            // two-argument constructor given 0 stores 0 and resolves only for the context.
            this(context, ThemedAlertDialog.resolveThemeId(context, 0));
        }

        public DialogBuilder(Context context, int themeResId) {
            // Wrapping the context makes getContext() and every getText call below use the dialog
            // theme rather than the caller's.
            this.params = new DialogController.AlertParams(new ContextThemeWrapper(context,
                    ThemedAlertDialog.resolveThemeId(context, themeResId)));
            this.themeResId = themeResId;
        }

        public Context getContext() {
            return params.context;
        }

        public DialogBuilder setTitle(int titleId) {
            // Text from resource ids is read at call time, whereas setIcon(int) stores the id
            // itself.
            params.title = params.context.getText(titleId);
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        public DialogBuilder setMessage(int messageId) {
            params.message = params.context.getText(messageId);
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public DialogBuilder setIcon(int iconId) {
            params.iconId = iconId;
            return this;
        }

        public DialogBuilder setIcon(Drawable icon) {
            params.icon = icon;
            return this;
        }

        public DialogBuilder setPositiveButton(int textId, OnClickListener listener) {
            params.positiveButtonText = params.context.getText(textId);
            params.positiveButtonListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
            params.positiveButtonText = text;
            params.positiveButtonListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int textId, OnClickListener listener) {
            params.negativeButtonText = params.context.getText(textId);
            params.negativeButtonListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
            params.negativeButtonText = text;
            params.negativeButtonListener = listener;
            return this;
        }

        public DialogBuilder setNeutralButton(int textId, OnClickListener listener) {
            params.neutralButtonText = params.context.getText(textId);
            params.neutralButtonListener = listener;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setOnCancelListener(OnCancelListener listener) {
            params.onCancelListener = listener;
            return this;
        }

        public DialogBuilder setAdapter(ListAdapter adapter, OnClickListener listener) {
            params.adapter = adapter;
            // setAdapter and setSingleChoiceItems write the same onClickListener, so whichever is
            // called last keeps its listener.
            params.onClickListener = listener;
            return this;
        }

        public DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            params.items = items;
            params.onClickListener = listener;
            params.checkedItem = checkedItem;
            params.checked = true;
            return this;
        }

        public DialogBuilder setView(View view) {
            params.view = view;
            params.viewSpacingSpecified = false;
            return this;
        }

        public DialogBuilder setFullScreen() {
            params.fullScreen = true;
            return this;
        }

        public CustomDialog create(DialogFactory dialogFactory) {
            return dialogFactory.createDialog(this.themeResId, this.params);
        }

        public CustomDialog create() {
            // The platform-dependent choice is made by DialogFactorySelector at creation time.
            return new DialogFactorySelector().createDialog(this.themeResId, this.params);
        }

        public CustomDialog show() {
            // Returns the shown dialog so the caller can dismiss it later.
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
