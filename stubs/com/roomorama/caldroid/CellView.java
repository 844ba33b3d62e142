/*
 * Stand-in for caldroid's day cell (the app's fork, called by shortened names): a() clears the
 * custom states, a(state) adds one, and the drawable state carries them, so a selector in the
 * cell's background can draw today, selected, disabled and other-month days apart. The states
 * are attributes: a_4 today, b_3 selected, c disabled, d a day of another month.
 */
package com.roomorama.caldroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import gmail.google.mail.app.R;

public class CellView extends TextView {
    public static final int a_4 = R.attr.state_date_today;
    public static final int b_3 = R.attr.state_date_selected;
    public static final int c = R.attr.state_date_disabled;
    public static final int d = R.attr.state_date_prev_next_month;

    private final List<Integer> mCustomStates = new ArrayList<Integer>();

    public CellView(Context context) {
        super(context);
    }

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a() {
        mCustomStates.clear();
    }

    public void a(int state) {
        if (!mCustomStates.contains(state)) {
            mCustomStates.add(state);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (mCustomStates == null) {
            return super.onCreateDrawableState(extraSpace);
        }
        int[] state = super.onCreateDrawableState(extraSpace + mCustomStates.size());
        int[] custom = new int[mCustomStates.size()];
        for (int i = 0; i < custom.length; i++) {
            custom[i] = mCustomStates.get(i);
        }
        return mergeDrawableStates(state, custom);
    }
}
