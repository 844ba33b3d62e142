/*
 * A text-entry preference that shows its dialog through the app's CustomDialog builder. showDialog
 * builds the dialog, binds one reused EditText into the inflated layout, registers with the
 * hosting activity for destroy callbacks and shows the dialog. Dismissal unregisters, clears the
 * dialog and counts as positive only if the last click was BUTTON1. Accepted text goes through the
 * change listener, is persisted and may toggle dependents. While the dialog is open its state is
 * saved in SavedState, and restoring reopens the dialog.
 */
package ru.pelraro.fragments.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import gmail.google.mail.app.R;

public class EditTextPreference extends DialogPreference {

	private String text;
	private EditText editText;
	/**
	 * Holds the last dialog button pressed. It is reset to BUTTON2 on each show, so a dismiss
	 * without a click counts as negative.
	 */
	private int clickedButton;
	private Dialog dialog;
    private ru.pelraro.uikit.dialog.CustomDialog.DialogBuilder
            dialogBuilder;

	public EditTextPreference(Context context) {
		this(context, null);
	}

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditText(context, attrs);
	}

	private void initEditText(Context context, AttributeSet attrs) {
		// Created once with a DialogBuilder's context and reused for every showing, which is why
		// onBindDialogView has to detach it from any previous parent.
		editText = new EditText(new ru.pelraro.uikit.dialog.CustomDialog.DialogBuilder(context).getContext(), attrs);
		editText.setId(R.id.edit);
	}

	public void setText(String text) {
		// Dependents are notified only when the blocking state flips. Going from "" to "abc"
		// changes shouldDisableDependents from true to false and calls
		// notifyDependencyChange(false); going from "abc" to "xyz" notifies nothing.
		final boolean wasBlocking = shouldDisableDependents();
		this.text = text;
		persistString(text);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	public String getText() {
		return text;
	}

	@Override
	protected void showDialog(Bundle state) {
		Context context = getContext();
		clickedButton = DialogInterface.BUTTON2;

        // The builder must exist before onCreateDialogView runs, because that method inflates with
        // the builder's context.
        dialogBuilder = new ru.pelraro.uikit.dialog.CustomDialog.DialogBuilder(context)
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

		addDialogDismissListener();

		dialog = dialogBuilder.create().getDialog();
		// A non-null state means the dialog is being reopened from onRestoreInstanceState.
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		configureDialog(dialog);

		dialog.setOnDismissListener(this);
		dialog.show();
	}

	/**
	 * Requires the hosting context to implement ActivityDestroyCallbacks; any other context makes
	 * this cast throw ClassCastException.
	 */
	private void addDialogDismissListener() {
		((ActivityDestroyCallbacks)getContext()).addDestroyListener(this);
	}	

	@Override
	public Dialog getDialog() {
		return dialog;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		EditText editText = this.editText;
		editText.setText(getText());
		// Places the cursor at the end of the current text.
		editText.setSelection(getText().length());
		
		ViewParent oldParent = editText.getParent();
		// A view can have only one parent, so the shared EditText is removed from the previous
		// dialog's layout before it is added to this one.
		if (oldParent != view) {
			if (oldParent != null) {
				((ViewGroup)oldParent).removeView(editText);
			}
			addEditTextToView(view, editText);
		}

	}

	protected void addEditTextToView(View view, EditText text) {
		final ViewGroup dialogBindView = (ViewGroup)view.findViewById(R.id.edittext_container);
		// If the layout has no edittext_container, the EditText is not added and no error is
		// raised.
		if (dialogBindView != null) {
			dialogBindView.addView(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	@Override
	protected View onCreateDialogView() {
		int layoutId = R.layout.preference_dialog_edittext;
		return LayoutInflater.from(dialogBuilder.getContext()).inflate(layoutId, null);
	}	
	
	@Override
	public void onActivityDestroy() {
		// Dismissing here triggers onDismiss, which unregisters this preference and closes the
		// dialog as negative unless BUTTON1 was the last click.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String value = editText.getText().toString();
			// The change listener can veto the value; only an accepted value is stored and
			// persisted.
			if (callChangeListener(value)) {
				setText(value);
			}
		}
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
		clickedButton = which;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		((ActivityDestroyCallbacks)getContext()).removeDestroyListener(this);
		this.dialog = null;
		// BUTTON1 is the positive button. A back press or an outside touch leaves clickedButton at
		// BUTTON2.
		onDialogClosed(clickedButton == DialogInterface.BUTTON1);		
	}

	private void configureDialog(Dialog dialog) {
		final Window window = dialog.getWindow();
		// Forces the soft keyboard open when the dialog appears.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
		
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the current text field is the fallback value for getPersistedString.
		setText(restoreValue ? getPersistedString(text) : (String) defaultValue);
	}
	
	@Override
	public boolean shouldDisableDependents() {
		// Empty or null text disables dependents, and so does the superclass rule.
		return TextUtils.isEmpty(text) || super.shouldDisableDependents();
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Nothing extra is saved while the dialog is closed, so restoring then takes the plain
		// superclass path.
		if (dialog == null || !dialog.isShowing()) {
			return superState;
		}
		
		final SavedState myState = new SavedState(superState);
		myState.showDialog = true;
		myState.dialogState = dialog.onSaveInstanceState();
		// The EditText state is stored inside the dialog bundle under the key "editText".
		myState.dialogState.putParcelable("editText", editText.onSaveInstanceState());
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The class must match exactly, so only a SavedState produced by onSaveInstanceState above
		// takes the reopen path.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());		
		if (myState.showDialog) {
			showDialog(myState.dialogState);
		}
	}

	private static class SavedState extends BaseSavedState {

		boolean showDialog;
		Bundle dialogState;

		public SavedState(Parcel p) {
			super(p);

			// Reads must follow the order used in writeToParcel: the int flag first, then the
			// bundle.
			showDialog = p.readInt() == 1;
			dialogState = p.readBundle();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(showDialog ? 1 : 0);
			dest.writeBundle(dialogState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
