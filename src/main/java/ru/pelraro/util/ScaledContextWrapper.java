/*
 * Context wrapper that answers getResources with a ScaledResources made once from the wrapped
 * context's resources.
 */
package ru.pelraro.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class ScaledContextWrapper extends ContextWrapper {

	private ScaledResources resources;

	public ScaledContextWrapper(Context context) {
		super(context);
		resources = new ScaledResources(context.getResources());
	}

	@Override
	public Resources getResources() {
		return resources;
	}

}
