/*
 * Link movement method that shows a short toast when a tapped link has no app to open it, instead
 * of letting the exception escape.
 */
package ru.pelraro.widget;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import ru.pelraro.resources.R;

public class SafeLinkMovementMethod extends LinkMovementMethod {

	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static SafeLinkMovementMethod INSTANCE;

	private SafeLinkMovementMethod() {}

	public static SafeLinkMovementMethod getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SafeLinkMovementMethod();
		}
		return INSTANCE;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		try {
			return super.onTouchEvent(widget, buffer, event);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(widget.getContext(), R.string.mailapp_not_found, Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
