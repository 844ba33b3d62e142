/*
 * Auto-complete text field that, when it has no hint, starts with a zero-width space as its only
 * text, and picks its input connection according to the current default keyboard.
 * onCreateInputConnection asks isCustomKeyboardActive, which looks up the default input method in
 * secure settings and treats it as custom only when it is enabled and not a system app. In both
 * cases the keyboard gets a CustomInputConnectionWrapper, which turns a one-character backward
 * delete into DEL key events. For system keyboards the wrapper's target is a
 * NativeImeInputConnection, which edits this view's own Editable and places committed text after a
 * lone leading character.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CompoundAutoCompleteTextView")
public class CompoundAutoCompleteTextView extends AutoCompleteTextView {

	private static final Log LOG = Log.getLog(CompoundAutoCompleteTextView.class);

	public CompoundAutoCompleteTextView(Context context) {
		this(context, null);
	}

	public CompoundAutoCompleteTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}

	public CompoundAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The placeholder is set only when there is no hint, because a hint is shown only while
		// the text is empty; with a hint the field starts empty.
		if (TextUtils.isEmpty(getHint())) {
			LOG.d("Using invisible symbol");
			// zero-width space
			setText(String.valueOf('\u200b'));
			// Puts the cursor after the zero-width space (index 1), so typed text follows it and a
			// single backspace deletes it.
			setSelection(1);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnectionWrapper ic;

		if (isCustomKeyboardActive()) {
			LOG.d("Custom kbd used");
			// With a third-party keyboard the framework's own connection is kept and only wrapped.
			ic = new CustomInputConnectionWrapper(super.onCreateInputConnection(outAttrs), true);
		} else {
			LOG.d("Native kbd used");
			// The returned connection is discarded, but the call still fills in outAttrs for the
			// keyboard; the editing itself goes through NativeImeInputConnection.
			super.onCreateInputConnection(outAttrs);
			ic = new CustomInputConnectionWrapper(new NativeImeInputConnection(), true);
		}

		return ic;
	}

	/**
	 * Returns true only when the default input method is among the enabled ones and its app lacks
	 * FLAG_SYSTEM. If the setting is null, no id matches and the result is false.
	 */
	private boolean isCustomKeyboardActive() {
		boolean isCustom = false;

		final InputMethodManager imeManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		//noinspection ConstantConditions
		final List<InputMethodInfo> enabledKbdList = imeManager.getEnabledInputMethodList();
		for (InputMethodInfo inputMethodInfo : enabledKbdList) {
			if (inputMethodInfo.getId().equals(getDefaultKeyboardName())
					&& (inputMethodInfo.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				isCustom = true;
				break;
			}
		}
		return isCustom;
	}

	private String getDefaultKeyboardName() {
		final String defaultKeyboardName = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		LOG.d(String.format("CompoundAutoCompleteTextView.getDefaultKbdName() = %s",
				defaultKeyboardName));
		return defaultKeyboardName;
	}

	/**
	 * Wraps the connection for both keyboard kinds; it changes only how a one-character backspace
	 * is delivered.
	 */
	private static class CustomInputConnectionWrapper extends InputConnectionWrapper{


		/**
		 * Create a wrapper for the given {@code target} InputConnection; calls
		 * on this class will be dispatch to the target.
		 *
		 * @param target The target InputConnection to receive calls.
		 * @param mutable Set to true if the editor can make its internal content
		 * change (changing selection for instance) depending on the calls
		 * reported; set to false if the editor only reports the content to
		 * the Input Method, without changing it.
		 */
		public CustomInputConnectionWrapper(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			LOG.d(String.format("CustomInputConnectionWrapper.deleteSurroundingText(%d, %d)",
					beforeLength, afterLength));

			// A one-character backspace (1 before, 0 after) becomes a DEL key press, so
			// OnKeyListeners on the field receive it even when the keyboard would otherwise only
			// edit text; all other deletions pass through unchanged.
			if (beforeLength == 1 && afterLength == 0) {
				sendDownUpKeyEvent(KeyEvent.KEYCODE_DEL);
				return true;
			}

			return super.deleteSurroundingText(beforeLength, afterLength);
		}

		private void sendDownUpKeyEvent(int keyEventCode) {
			LOG.d(String.format("CustomInputConnectionWrapper.sendDownUpKeyEventForBackwardCompatibility" +
					"(%d)", keyEventCode));

			// Down and up share the same down time, as one key press requires, while the up event
			// takes a fresh event time. FLAG_SOFT_KEYBOARD marks both events as coming from an
			// on-screen keyboard.
			final long eventTime = SystemClock.uptimeMillis();
			super.sendKeyEvent(new KeyEvent(eventTime, eventTime,
					KeyEvent.ACTION_DOWN, keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
			super.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime,
					KeyEvent.ACTION_UP, keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
		}

	}

	/**
	 * Connection for system keyboards that edits this view's Editable directly; passing true makes
	 * it a full editor.
	 */
	private class NativeImeInputConnection extends BaseInputConnection {

		public NativeImeInputConnection() {
			super(CompoundAutoCompleteTextView.this, true);
		}

		@Override
		public Editable getEditable() {
			final Editable editable = CompoundAutoCompleteTextView.this.getEditableText();
			LOG.d(String.format("NativeImeInputConnection.getEditable() = %s", editable));
			return editable;
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			LOG.d(String.format("NativeImeInputConnection.commitText(%s, %d)", text, newCursorPosition));

			final Editable editable = CompoundAutoCompleteTextView.this.getEditableText();
			// When the text is exactly one character, for example the zero-width space alone, the
			// cursor is moved to its end so the committed text lands after it, not before it.
			if (editable.length() == 1) {
				LOG.d(String.format("Selection.setSelection(%s, %d)", editable, editable.length()));
				Selection.setSelection(editable, editable.length());
			}
			return super.commitText(text, newCursorPosition);
		}
	}
}
