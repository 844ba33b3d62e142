/*
 * Resources wrapper that raises the platform dimension config_minScalingSpan to at least the app's
 * minScalingSpan integer; every other dimension pixel size lookup goes to the superclass.
 */
package ru.pelraro.util;

import android.content.res.Resources;

import gmail.google.mail.app.R;

public class ScaledResources extends ResourcesWrapper {

	private int systemSpanResId = -1;
	private int minSpanPx;

	public ScaledResources(final Resources base) {
		super(base);
		systemSpanResId = Resources.getSystem()
		        .getIdentifier("config_minScalingSpan", "dimen", "android");
		minSpanPx = base
		        .getInteger(R.integer.minScalingSpan);
	}

	@Override
	public int getDimensionPixelSize(final int resId)
	    throws NotFoundException {
		final int result;
		if (systemSpanResId != -1 && resId == systemSpanResId) {
			final int systemMin = mResources.getDimensionPixelSize(systemSpanResId);
			// Example: a system value of 12 with minSpanPx 20 gives 20, while a system value of 30
			// is kept.
			result = systemMin < minSpanPx ? minSpanPx : systemMin;
		} else {
			result = super.getDimensionPixelSize(resId);
		}
		return result;
		
	}

}
