/*
 * Stand-in for Google Play services' PlusOneButton (play-services-plus is not served): the code
 * uses only its click listener type.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
    public PlusOneButton(Context context) {
        super(context);
    }

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }
}
