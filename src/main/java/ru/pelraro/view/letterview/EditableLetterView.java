/*
 * Abstract container that turns text typed into an attached EditText into bubble child views, one
 * per parsed item of type T, and lets the user select and delete bubbles by tapping or with
 * backspace. setEditText must be called first: it installs a key listener, a SeparatorTextWatcher
 * and a focus listener. All three pass text through extractAddress and addEmail, which split RFC
 * 822 address lists and call the subclass's parseItem, isDuplicate, createBubbleView and
 * bindBubbleView. selectedBubble and bubbleSelected are shared by the listeners: the first
 * backspace on an empty input selects the last bubble, and the second removes it. When the spacer
 * is required, the watcher puts back the leading zero-width space whenever it is deleted.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.util.log.Log;

/**
 * Provides viewgroup for editable receivers list.
 */
public abstract class EditableLetterView<T> extends LetterView {

	private static final Log LOG = Log.getLog(EditableLetterView.class);

	/**
	 * Set only by setEditText; the listeners and addBubble dereference it, so they need that call
	 * first.
	 */
	private EditText editText;
	/**
	 * Bubble chosen for deletion, paired with bubbleSelected. selectBubble sets both,
	 * deselectBubble and removeSelectedBubble clear both, and onDetachedFromWindow clears only the
	 * flag.
	 */
	private View selectedBubble;
	private boolean bubbleSelected;

	/**
	 * Outside listener that focusListener forwards to, since setEditText takes the EditText's own
	 * focus-listener slot.
	 */
	private android.view.View.OnFocusChangeListener focusChangeListener;
	private OnEmailAddedListener bubbleAddListener;
	private OnChildrenChangedListener childrenListener;
	private OnTextChangeListener textChangeListener;
	private OnEditFinishedListener editFinishedListener;

	private final SeparatorTextWatcher textWatcher = new SeparatorTextWatcher();
	private final OnKeyListener keyListener = new BubbleKeyListener();

	/**
	 * Tapping an unselected bubble selects it; a bubble that is not a ViewGroup makes the tap
	 * throw.
	 */
	private final OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!(v instanceof ViewGroup)) {
				throw new IllegalArgumentException(v + " must extends ViewGroup");
			}
			selectBubble((ViewGroup) v);
		}
	};

	private final OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On losing focus, any text left in the input becomes bubbles before the outside
			// listener is called.
			if (! hasFocus) {
				String text = editText.getText().toString().trim();
				String result = textWatcher.extractAddress(text);
				if (!TextUtils.isEmpty(result)) {
					addEmail(result);
				}
			}

			if (focusChangeListener != null) {
				focusChangeListener.onFocusChange(v, hasFocus);
			}
		}
	};

	public EditableLetterView(Context context) {
		super(context);
	}

	public EditableLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditableLetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * Replaces any key and focus listeners already set on etView.
	 */
	@Override
	public void setEditText(EditText etView) {
		super.setEditText(etView);
		editText = etView;
		editText.setOnKeyListener(keyListener);
		editText.addTextChangedListener(textWatcher);
		editText.setOnFocusChangeListener(focusListener);
	}

	protected abstract View createBubbleView();

	protected abstract void bindBubbleView(T item, View bubbleView);

	public abstract T parseItem(String itemString);

	public abstract boolean isDuplicate(T i);

	public void setBubbleAddListener(OnEmailAddedListener listener) {
		bubbleAddListener = listener;
	}

	public void setChildrenListener(OnChildrenChangedListener listener) {
		childrenListener = listener;
	}

	/**
	 * Removes the bubble together with one neighbouring child chosen by removeAdjacentBubble, then
	 * reports the change once.
	 */
	public void removeBubble(View bubble) {
		removeAdjacentBubble(bubble);
		removeView(bubble);
		if (childrenListener != null) {
			childrenListener.onChildrenChanged();
		}
	}

	private void removeAdjacentBubble(View bubble) {
		// The neighbour is picked while the bubble is still in place. For the first bubble, with
		// more than one bubble, it is the next child; for any later bubble it is the previous
		// child; a lone first bubble takes no neighbour. If getFirstBubbleIndex() is 1, removing
		// index 3 or index 1 also removes index 2.
		int bubbleIndex = indexOfChild(bubble), indexToRemove;
		if ((bubbleIndex == getFirstBubbleIndex()) && (getBubbleCount() > 1)) {
			indexToRemove = bubbleIndex + 1;
			removeBubbleAt(indexToRemove);
		} else {
			if (bubbleIndex != getFirstBubbleIndex()) {
				indexToRemove = bubbleIndex - 1;
				removeBubbleAt(indexToRemove);
			}
		}
	}

	private void removeBubbleAt(int indexToRemove) {
		if (hasBubbleAt(indexToRemove)) {
			View childToRemove = getChildAt(indexToRemove);
			removeView(childToRemove);
		}
	}

	/**
	 * Two-step delete: the first call selects the last bubble and the next call removes it.
	 */
	protected void onBackspacePressed() {
		if (isBubbleSelected()) {
			removeSelectedBubble(selectedBubble);
		} else {
			View lastBubble = getLastBubble();
			selectBubble((ViewGroup) lastBubble);
		}
	}

	public void addBubble(T bubbleItem) {
		// reset the input, keeping the zero-width space if the spacer is used
		if (isSpacerRequired()) {
			getEditText().setText(String.valueOf('\u200b'));
			getEditText().setSelection(1);
		} else {
			getEditText().setText("");
		}

		// The input is reset even for a duplicate, so a repeated item simply vanishes from the
		// field.
		if (!isDuplicate(bubbleItem)) {
			View item = createBubbleView();

			// Besides wiring the click listener, this clears any current selection, so adding a
			// bubble drops a previously selected one.
			deselectBubble(item);

			bindBubbleView(bubbleItem, item);

			addView(item);
			if (childrenListener != null) {
				childrenListener.onChildrenChanged();
			}
		}
	}

	private void addEmail(String email) {
		// Falls back to the whole string as a single item when the tokenizer finds no address in
		// it.
		if (!parseAndAddAddresses(email)) {
			addBubbleFor(email);
		}
	}

	private void addBubbleFor(final String token) {
		T bubbleItem = parseItem(token);
		addBubble(bubbleItem);
	}

	/*
	* Если в строке несколько адресов, распарсить и добавить в виде бабблов каждый из адресов
	*/
	boolean parseAndAddAddresses(final String address) {
		boolean parsedOk = false;
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
		for (Rfc822Token token : tokens) {
			if (token.getAddress() != null) {
				addBubbleFor(token.getAddress());
				parsedOk = true;
			}
		}
		return parsedOk;
	}

	protected void selectBubble(ViewGroup bubble) {
		// The click listener is removed while the bubble is selected, so another tap does nothing;
		// deselectBubble puts it back.
		selectedBubble = bubble;
		bubbleSelected = true;
		bubble.setOnClickListener(null);
		bubble.setSelected(true);
	}

	protected void deselectBubble(View item) {
		item.setOnClickListener(clickListener);
		item.setSelected(false);

		bubbleSelected = false;
		selectedBubble = null;
	}

	protected boolean isBubbleSelected() {
		return bubbleSelected;
	}

	protected View getSelectedBubble() {
		return selectedBubble;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only the flag is reset; selectedBubble keeps its reference until the next select or
		// deselect.
		bubbleSelected = false;
		super.onDetachedFromWindow();
	}

	public View getLastBubble() {
		// Null when there is no child at or after the first bubble index.
		int lastIndex = getChildCount() - 1;
		if (lastIndex < getFirstBubbleIndex()) {
			return null;
		}
		return getChildAt(lastIndex);
	}

	public SeparatorTextWatcher getTextWatcher() {
		return textWatcher;
	}

	private class BubbleKeyListener implements OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (!(v instanceof EditText)) {
				throw new IllegalArgumentException(v + " must extends EditText");
			}
			EditText etView = (EditText) v;
			// Trimmed, so whitespace-only input counts as empty. trim does not remove the
			// zero-width space; extractAddress does that later.
			String text = etView.getText().toString().trim();

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						//after enter hit
						String result = EditableLetterView.this.textWatcher.extractAddress(text);
						if (!TextUtils.isEmpty(result)) {
							addEmail(result);
							if (bubbleAddListener != null) {
								bubbleAddListener.onEmailAdded(EditableLetterView.this);
							}
							// Making the field unfocusable takes its focus away, which runs
							// focusListener; addBubble has already reset the input, so nothing
							// more is added. Making it focusable in touch mode lets the next tap
							// focus it again.
							etView.setFocusable(false);
							etView.setFocusableInTouchMode(true);
							// Enter is consumed only when something was added.
							return true;
						} else if (isBubbleSelected()) {
							deselectBubble(getSelectedBubble());
						}
						break;
					case KeyEvent.KEYCODE_DEL:
						//if bubbles exist and the input is empty or holds only the zero-width char
						if (getChildCount() != getFirstBubbleIndex() && (editText.getText().toString().equals(String.valueOf('\u200b'))
								|| TextUtils.isEmpty(editText.getText().toString()))) {
							onBackspacePressed();
						}
						break;
				}
			}

			// Returning false lets the EditText still handle the key, including the DEL that
			// deletes the spacer.
			return false;
		}
	}

	public class SeparatorTextWatcher implements TextWatcher {

		/**
		 * Characters that end an address: semicolon, comma and space.
		 */
		private final Set<Character> separators;

		{
			Set<Character> set = new HashSet<Character>();
			set.add(';');
			set.add(',');
			set.add(' ');
			separators = Collections.unmodifiableSet(set);
		}

		/**
		 * Length seen at the previous onTextChanged, used to tell an append from a replacement.
		 */
		private int lastLength = 0;

		/**
		 * set in beforeTextChanged, handled in afterTextChanged
		 */
		boolean restoreSpacer = false;
		/**
		 * Same handoff from beforeTextChanged to afterTextChanged, for a character typed at
		 * position 0.
		 */
		boolean removeSpacer = false;

		private boolean isSeparatorAt(CharSequence s, int start) {
			final Character lastCharacter = s.charAt(start);

			return separators.contains(lastCharacter) &&
					start >= s.subSequence(0, s.length() - 1).toString().trim().length();
		}

		private boolean isCharAppended(int count, CharSequence s) {
			// Accepts a single inserted character that made the text longer, so pasted text and
			// replacements do not count.
			return count == 1 && s.length() > lastLength;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			LOG.d("onTextChanged: s = " + s + " start = " + start + " before = " + before +
					" count = " + count
			);

			if (isCharAppended(count, s)) {
				boolean closeBubble = isSeparatorAt(s, start);
				if (closeBubble) {
					// Drops the last character, taken to be the separator just typed, and turns
					// the rest into bubbles; addBubble then resets the input from inside this
					// callback.
					final String text = s.subSequence(0, s.length() - 1).toString().trim();
					final String result = extractAddress(text);
					if (!TextUtils.isEmpty(result)) {
						LOG.d("Email '" + text + "' should be wrapped in bubble");
						addEmail(result);
					}
				}
			}
			lastLength = s.length();
		}

		/**
		 * Strips all leading separators recursively, so ", ;x" becomes "x".
		 */
		private String trimLeadingSeparators(String text) {
			// if text starts with a separator, strip it and check the rest
            if (0 < text.length()) {
                char firstChar = text.charAt(0);
                if (separators.contains(firstChar)) {
					text = trimLeadingSeparators(text.substring(1,text.length()));
                }
            }
			return text;
		}

		public String extractAddress(String text) {
			String preparedText = text.replace(String.valueOf('\u200b'), "");
			text = preparedText.trim();
			text = trimLeadingSeparators(text);
			return text;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			LOG.d("beforeTextChanged: s = " + s + ", start = " + start + ", count = " + count + ", after = " + after);
			// start 0, count 1, after 0 means the first character, normally the spacer, is being
			// deleted; afterTextChanged puts it back.
			if (LetterView.isSpacerRequired()) {
				String text = editText.getText().toString();
				if(start == 0 && count == 1 && after == 0){
					// A backspace on a field that holds only the spacer selects the last bubble,
					// the same first step that onBackspacePressed takes.
					if(text.length() == 1 && text.charAt(0) == '\u200b'
							&& !isBubbleSelected() && getLastBubble() != null ){
						selectBubble((ViewGroup) getLastBubble());
					}
					restoreSpacer = true;
				}
				// A character inserted at position 0 into non-empty text makes afterTextChanged
				// strip the spacer.
				if(start == 0 && count == 0 && after == 1 && text.length() != 0){
					removeSpacer = true;
				}
			}

	}

		@Override
		public void afterTextChanged(Editable s) {
			if(restoreSpacer){
				// Each flag is cleared before setText because setText runs this watcher again; if
				// the flag stayed set, the spacer would be restored endlessly.
				restoreSpacer = false;
				String text = String.valueOf('\u200b') + editText.getText().toString();
				editText.clearComposingText();
				editText.setText(text);
				// The cursor goes right after the restored spacer.
				editText.setSelection(1);
				if (textChangeListener != null) {
					textChangeListener.onTextChange();
				}
			} else if(removeSpacer) {
				removeSpacer = false;
				String text = editText.getText().toString().replace(String.valueOf('\u200b'), "");
				editText.clearComposingText();
				editText.setText(text);
				editText.setSelection(1);
			}

		}
	}

	public void setFocusChangeListener(View.OnFocusChangeListener listener) {
		focusChangeListener = listener;
	}

	public void setTextChangeListener(OnTextChangeListener textChangeListener) {
		this.textChangeListener = textChangeListener;
	}

	/**
	 * Called after Enter turns typed text into bubbles, with this view as the argument.
	 */
	public interface OnEmailAddedListener {

		void onEmailAdded(View view);
	}

	/**
	 * Called after addBubble adds a non-duplicate bubble or removeBubble removes one.
	 */
	public interface OnChildrenChangedListener {

		void onChildrenChanged();
	}

	/**
	 * Called after afterTextChanged restores the spacer.
	 */
	public interface OnTextChangeListener {

		public void onTextChange();
	}

	/**
	 * Removes the bubble with its neighbour, clears the selection and reports that editing
	 * finished.
	 */
	protected void removeSelectedBubble(View bubble) {
		removeBubble(bubble);
		bubbleSelected = false;
		selectedBubble = null;
		notifyEditFinished();
	}

	private void notifyEditFinished() {
		if (editFinishedListener != null) {
			editFinishedListener.onEditFinished();
		}

	}

	public void setEditFinishedListener(OnEditFinishedListener listener) {
		editFinishedListener = listener;
	}

	/**
	 * Called after removeSelectedBubble removes a bubble.
	 */
	public interface OnEditFinishedListener {

		void onEditFinished();
	}
}
