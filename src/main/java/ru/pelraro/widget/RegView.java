/*
 * Table row that inflates a label layout into itself from styled attributes. It uses that label
 * both as its name and as its error marker. The inflated layout must contain an ErrorTextView with
 * id errorTextView, since every other method reads that field.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;

import ru.pelraro.resources.R;
import ru.pelraro.uikit.view.ErrorTextView;

public class RegView extends TableRow implements ErrorCapable {

	private ErrorTextView errorView;

	public RegView(Context context) {
		this(context, null);
	}

	public RegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	private void initAttributes(AttributeSet attrs) {
		// Reads the RegView attributes with regViewStyle as the default style. The layout defaults
		// to registration_error_text_view, the minimum height to 0, and the gravity to left and
		// vertically centred. The typed array is recycled in finally, even if inflation throws.
		TypedArray typedArray = null;

		int viewId = 0;
		try {
			typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RegView, R.attr.regViewStyle, 0);
			String labelText = typedArray.getString(R.styleable.RegView_regViewText);
			viewId = typedArray.getResourceId(R.styleable.RegView_regViewLayout, R.layout.registration_error_text_view);

            View inflatedView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(viewId,
                    this, true);
			errorView = (ErrorTextView) inflatedView.findViewById(R.id.errorTextView);

			// keep the layout's own text when no label is set
			if (labelText != null) {
				errorView.setText(labelText);
			}

			setBackgroundDrawable(typedArray.getDrawable(R.styleable.RegView_regViewBackground));
			setMinimumHeight((int) typedArray.getDimension(R.styleable.RegView_regViewMinimumHeight, 0));

			setGravity(typedArray.getInt(R.styleable.RegView_regViewGravity, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		} finally {
			if (typedArray != null) {
				typedArray.recycle();
			}
		}
	}

	@Override
	public String getHintText() {
		return errorView.getText().toString();
	}

	/**
	 * Replaces the label text, which getHintText then returns.
	 */
	public void setErrorText(String text) {
		errorView.setText(text);
	}

	@Override
	public void setError(boolean checkState) {
		// Goes to the label, just as getHintText returns the label's text.
		errorView.setErrorState(checkState);
	}
}
