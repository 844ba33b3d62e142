/*
 * Vertical block that gathers error messages and shows each one as an inflated row in an inner
 * container. The calls go in order: clearErrors, then addError for each message, then showErrors.
 * addError only stores text, and nothing appears until showErrors runs.
 */
package ru.pelraro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.resources.R;

public class RegErrorsView extends LinearLayout implements ErrorsContainer {

	private LinearLayout errorsContainer;
	private ArrayList<String> errors;

	public RegErrorsView(Context context) {
		this(context, null);
	}

	public RegErrorsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RegErrorsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void addError(String error) {
		errors.add(error);
	}

	@Override
	public void clearErrors() {
		// Acts only when messages are stored, so the container is left as it is if the list is
		// already empty.
		if (!errors.isEmpty()) {
			errors.clear();
			errorsContainer.removeAllViews();
			errorsContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void showErrors() {
		View separator = null;
		for (int i = 0; i < errors.size(); i++) {
			final RelativeLayout error = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.registration_error_item, null);
			error.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			TextView label = (TextView) error.findViewById(R.id.error_label);
			separator = error.findViewById(R.id.error_separator);

			label.setText(errors.get(i));
			errorsContainer.addView(error);
		}
		if (separator != null) {
			separator.setVisibility(View.GONE);
		}
		errorsContainer.setVisibility(View.VISIBLE);
	}


	/**
	 * Runs from both attribute-taking constructors; the one-argument constructor reaches it
	 * through the two-argument one. Inflates the list layout into this view and keeps its
	 * errors_container.
	 */
	public void init() {
		setOrientation(LinearLayout.VERTICAL);
		errors = new ArrayList<String>();
		errorsContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.registration_errors_list, this).findViewById(
				R.id.errors_container);
	}

}
