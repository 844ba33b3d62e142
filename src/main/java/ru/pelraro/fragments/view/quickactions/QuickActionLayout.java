package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gmail.google.mail.app.R;

/**
 * The row of action buttons that a swipe reveals behind a list row. Its buttons come from the
 * actions' view pool and go back to it when the row is bound to other actions.
 */
public class QuickActionLayout extends LinearLayout {

    private QuickActionsAdapter.ViewPool mPool;

    public QuickActionLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.quick_actions_background);
    }

    /**
     * Shows the given actions, each button calling the click listener.
     */
    void bind(QuickActionSource source, View.OnClickListener clickListener) {
        recycleButtons();
        mPool = source.getPool();
        for (int i = 0; i < source.getCount(); i++) {
            if (!mPool.hasCached()) {
                mPool.setLayoutRes(R.layout.quick_action_button);
            }
            View button = mPool.obtain();
            if (button.getParent() instanceof ViewGroup) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
            source.bindView(button, i);
            button.setOnClickListener(clickListener);
            addView(button);
        }
    }

    private void recycleButtons() {
        while (getChildCount() > 0) {
            View button = getChildAt(0);
            removeViewAt(0);
            button.setOnClickListener(null);
            if (mPool != null) {
                mPool.recycle(button);
            }
        }
    }
}
