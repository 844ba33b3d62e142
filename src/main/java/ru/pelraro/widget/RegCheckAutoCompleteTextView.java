/*
 * Autocomplete field for the registration form that marks a wrong value through an extra drawable
 * state and hands its validity check to a listener. setError changes a flag and refreshes the
 * drawable state. onCreateDrawableState then adds state_checked whenever that flag is set, so
 * state-based drawables can react to it.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.resources.R;

public class RegCheckAutoCompleteTextView extends AutoCompleteTextView implements CheckEditTextInterface, ErrorCapable {

	private static final int[] CHECKED_STATE = new int[] { R.attr.state_checked };
	private boolean checked = false;
	private ICheckable checkListener;



	public RegCheckAutoCompleteTextView(Context context) {
		this(context, null);
	}

	public RegCheckAutoCompleteTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}

	public RegCheckAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getHintText() {
		return getHint().toString();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that CHECKED_STATE fits when merged.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(drawableState, CHECKED_STATE);
		}
		return drawableState;
	}

	@Override
	public void setError(boolean checked) {
		// Refreshes only on a real change, so repeated calls with the same value do no drawing
		// work.
		if (checked != this.checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	public void setOnCheck(ICheckable checkListener) {
		this.checkListener = checkListener;
	}

	@Override
	public boolean isCheck() {
		return checkListener != null? checkListener.onCheck(this) : false;
	}




}
