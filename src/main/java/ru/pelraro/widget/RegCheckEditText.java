/*
 * Text field for the registration form that shows a wrong value as an extra drawable state and
 * hands its validity check to a listener. setError toggles a flag and refreshes the drawable
 * state, and onCreateDrawableState adds state_checked while the flag is on.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.resources.R;
import ru.pelraro.uikit.view.FontEditText;

public class RegCheckEditText extends FontEditText implements CheckEditTextInterface, ErrorCapable {

	/**
	 * Merged into the drawable state while the error flag is set.
	 */
	private static final int[] CHECKED_STATE = new int[] { R.attr.state_checked };
	private boolean checked = false;
	private ICheckable checkListener;

	public RegCheckEditText(Context context) {
		this(context, null);
	}

	public RegCheckEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public RegCheckEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getHintText() {
		return getHint().toString();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The extra slot leaves room for CHECKED_STATE.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(drawableState, CHECKED_STATE);
		}
		return drawableState;
	}

	@Override
	public void setError(boolean checked) {
		// Skips the refresh when the value is unchanged.
		if (checked != this.checked) {
			this.checked = checked;
			refreshDrawableState();
		}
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
