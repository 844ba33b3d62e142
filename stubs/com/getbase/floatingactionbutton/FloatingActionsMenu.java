/*
 * Stand-in for the app's fork of the floating-action-button library's menu (no served version
 * has these members), called by the fork's shortened names: a(b) sets the listener, a(button)
 * sets the main button, b(button) adds a secondary button above it, b() collapses, e() tells
 * whether it is expanded, f() whether it is animating. The main button's click listener from
 * getReplyClickListener() toggles the menu; getOnClickListener() collapses it. Secondary buttons
 * and their title labels show only while expanded; each label is kept in its button's tag under
 * R.id.fab_label. The listener hears a() expanding, b() expanded, c() collapsing, d() collapsed.
 */
package com.getbase.floatingactionbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmail.google.mail.app.R;

public class FloatingActionsMenu extends LinearLayout {
    private static final int ANIMATION_DURATION = 200;

    public interface b {
        void a();

        void b();

        void c();

        void d();
    }

    private b mListener;
    private LinearLayout mMainRow;
    private boolean mExpanded;
    private ValueAnimator mAnimator;

    private final OnClickListener mToggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mExpanded) {
                b();
            } else {
                expand();
            }
        }
    };

    private final OnClickListener mCollapseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            b();
        }
    };

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
    }

    public void a(b listener) {
        mListener = listener;
    }

    public void a(FloatingActionButton mainButton) {
        mMainRow = addRow(mainButton, getChildCount());
        mainButton.setOnClickListener(mToggleListener);
    }

    public void b(FloatingActionButton button) {
        int index = mMainRow == null ? getChildCount() : indexOfChild(mMainRow);
        LinearLayout row = addRow(button, index);
        row.setVisibility(mExpanded ? VISIBLE : GONE);
    }

    /** Collapses the menu. */
    public void b() {
        if (!mExpanded) {
            return;
        }
        mExpanded = false;
        if (mListener != null) {
            mListener.c();
        }
        animate(1f, 0f, new Runnable() {
            @Override
            public void run() {
                showSecondaryRows(false);
                if (mListener != null) {
                    mListener.d();
                }
            }
        });
    }

    public boolean e() {
        return mExpanded;
    }

    public boolean f() {
        return mAnimator != null && mAnimator.isRunning();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public OnClickListener getReplyClickListener() {
        return mToggleListener;
    }

    public OnClickListener getOnClickListener() {
        return mCollapseListener;
    }

    private void expand() {
        mExpanded = true;
        if (mListener != null) {
            mListener.a();
        }
        showSecondaryRows(true);
        animate(0f, 1f, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.b();
                }
            }
        });
    }

    private LinearLayout addRow(FloatingActionButton button, int index) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        TextView label = new TextView(getContext());
        label.setText(button.getTitle());
        label.setVisibility(mExpanded ? VISIBLE : GONE);
        button.setTag(R.id.fab_label, label);
        row.addView(label);
        row.addView(button);
        addView(row, index);
        return row;
    }

    private void showSecondaryRows(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row != mMainRow) {
                row.setVisibility(show ? VISIBLE : GONE);
            }
            View button = ((LinearLayout) row).getChildAt(1);
            TextView label = (TextView) button.getTag(R.id.fab_label);
            label.setText(((FloatingActionButton) button).getTitle());
            label.setVisibility(show && button.getVisibility() == VISIBLE ? VISIBLE : GONE);
        }
    }

    private void animate(float from, float to, final Runnable onEnd) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(from, to);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i) != mMainRow) {
                        getChildAt(i).setAlpha(alpha);
                    }
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    onEnd.run();
                }
            }
        });
        mAnimator.start();
    }
}
