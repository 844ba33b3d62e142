/*
 * Replaces the platform list preference dialog with one built by CustomDialog. showDialog builds
 * the dialog, lets prepareDialog fill in the single-choice items, and shows it; if building fails,
 * it falls back to a LegacyDialog. Tapping an item counts as a positive click and dismisses the
 * dialog, and onDismiss then calls onDialogClosed, which stores the chosen entry value. The
 * dialog's open state, its contents and the value are saved and restored across configuration
 * changes, and the dialog is dismissed when the host activity is destroyed.
 */
package ru.pelraro.fragments.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.uikit.dialog.CustomDialog;
import ru.pelraro.uikit.dialog.LegacyDialog;

public class ListPreference extends android.preference.ListPreference implements PreferenceManager.OnActivityDestroyListener {

    /**
     * Index into the entries of the row last chosen, or -1 when the current value matches no
     * entry.
     */
    private int selectedIndex;
    private CustomDialog.DialogBuilder dialogBuilder;
    /**
     * Last dialog button reported to onClick; read in onDismiss to decide whether the choice is
     * applied.
     */
    private int clickedWhich;
    private Dialog dialog;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {

        final Context context = getContext();
        // Reset to negative on every show, so a dismissal with no button press (back key, outside
        // touch) does not apply a choice.
        clickedWhich = Dialog.BUTTON_NEGATIVE;
        dialogBuilder = new CustomDialog.DialogBuilder(context)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            dialogBuilder.setView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }

        ((ActivityDestroyCallbacks) getContext()).addDestroyListener(this);
        prepareDialog(dialogBuilder);
        // Any failure while creating or showing the custom dialog is retried once with a
        // LegacyDialog from the same builder.
        try {
            dialog = dialogBuilder.create().getDialog();
            showRestoredDialog(state, dialog);
        } catch (Throwable e) {
            dialog = dialogBuilder.create(new LegacyDialog()).getDialog();
            showRestoredDialog(state, dialog);
        }
    }

    private void showRestoredDialog(Bundle state, Dialog dialog) {
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        // Dismissing the dialog by any means goes through onDismiss, which is where the result is
        // applied.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onActivityDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickedWhich = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((ActivityDestroyCallbacks) getContext()).removeDestroyListener(this);
        this.dialog = null;
        onDialogClosed(clickedWhich == Dialog.BUTTON_POSITIVE);
    }

    /**
     * Subclasses may override this to change the builder, but should call it first, since it sets
     * the items and removes the positive button.
     */
    protected void prepareDialog(CustomDialog.DialogBuilder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        selectedIndex = findSelectedIndex();
        builder.setSingleChoiceItems(getEntries(), selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                // Recording a positive click before dismissing makes onDismiss pass true to
                // onDialogClosed.
                ListPreference.this.onClick(dialog, Dialog.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        /*
         * The typical interaction for list-based dialogs is to have
         * click-on-an-item dismiss the dialog instead of the user having to
         * press 'Ok'.
         */
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // selectedIndex stays -1 when the value matched no entry and the user tapped nothing, so a
        // positive close would otherwise index out of range.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            // The value is stored only if the change listener accepts it.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    private int findSelectedIndex() {
        return findIndexOfValue(getValue());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        
        // State of its own is saved only while the dialog is showing; otherwise the plain parent
        // state is returned and restore falls through to the parent.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        myState.isShowing = true;
        myState.dialogState = dialog.onSaveInstanceState();
        myState.savedValue = getValue();

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match is required, so parent or unrelated states are passed straight to
        // the parent.
        if (state == null || state.getClass().equals(SavedState.class) == false) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restored before reopening so the dialog's checked item reflects the saved value.
        setValue(myState.savedValue);
        if (myState.isShowing) {
            showDialog(myState.dialogState);
        }
    }

    private static class SavedState extends Preference.BaseSavedState {

        boolean isShowing;
        Bundle dialogState;
        String savedValue;

        /**
         * Reads fields in the same order writeToParcel writes them (int, bundle, string); both
         * must change together.
         */
        public SavedState(Parcel source) {
            super(source);
            isShowing = source.readInt() == 1;
            dialogState = source.readBundle();
            savedValue = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(isShowing ? 1 : 0);
            dest.writeBundle(dialogState);
            dest.writeString(savedValue);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
