package ru.pelraro.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.view.FontAutoCompleteTextView;
import ru.pelraro.uikit.view.FontTextView;

/**
 * The toolbar of the search screen: a search field and the folder searched in, with its unread
 * counter. It opens by growing the search field out of the search button of the screen before
 * (whose left edge it is given) and closes the reverse way; in edit mode of the results the field
 * gives way to the title.
 */
public class CustomSearchToolbar extends CustomToolbar {

    private static final int OPEN_DURATION = 250;
    private static final int CLOSE_DURATION = 200;

    private final LinearLayout mSearchPanel;
    private final AutoCompleteTextView mSearchEditText;
    private final TextView mFolderView;
    private Animator.AnimatorListener mOpenListener;
    private Animator.AnimatorListener mCloseListener;
    private boolean mOpened;
    private int mStartOffset = -1;

    public CustomSearchToolbar(Context context) {
        this(context, null);
    }

    public CustomSearchToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.toolbarStyle);
    }

    public CustomSearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSearchPanel = new LinearLayout(context);
        mSearchPanel.setOrientation(LinearLayout.HORIZONTAL);
        mSearchPanel.setGravity(Gravity.CENTER_VERTICAL);
        mSearchEditText = new FontAutoCompleteTextView(context);
        mSearchEditText.setSingleLine(true);
        mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchPanel.addView(mSearchEditText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mFolderView = new FontTextView(context);
        mFolderView.setSingleLine(true);
        mFolderView.setCompoundDrawablePadding(Math.round(4 * getResources().getDisplayMetrics().density));
        mSearchPanel.addView(mFolderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mSearchPanel, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public AutoCompleteTextView getSearchEditText() {
        return mSearchEditText;
    }

    /**
     * The folder searched in, and which filter of it.
     */
    public void setFolder(MailBoxFolder folder, int filterIndex) {
        mFolderView.setText(folder == null ? null : folder.getName(getContext()));
        mFolderView.setTag(filterIndex);
    }

    /**
     * The unread counter of the folder, shown beside its name.
     */
    public void setFolderCounter(Drawable counter) {
        mFolderView.setCompoundDrawablesWithIntrinsicBounds(null, null, counter, null);
    }

    public void setOpenAnimationListener(Animator.AnimatorListener listener) {
        mOpenListener = listener;
    }

    public void setCloseAnimationListener(Animator.AnimatorListener listener) {
        mCloseListener = listener;
    }

    public void setHomeClickListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public int getOpenDuration() {
        return OPEN_DURATION;
    }

    public int getCloseDuration() {
        return CLOSE_DURATION;
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Shows the search field; animated, it grows from the given left edge (-1: from its place).
     */
    public void startOpenAnimation(boolean animate, int startLeftOffset) {
        mStartOffset = startLeftOffset;
        mSearchPanel.setVisibility(VISIBLE);
        if (animate) {
            mSearchPanel.setPivotX(0);
            mSearchPanel.setTranslationX(startLeftOffset >= 0 ? startLeftOffset - mSearchPanel.getLeft() : 0);
            mSearchPanel.setScaleX(0.2f);
            mSearchPanel.setAlpha(0f);
            mSearchPanel.animate().translationX(0).scaleX(1f).alpha(1f).setDuration(OPEN_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onOpened(animation);
                        }
                    }).start();
        } else {
            onOpened(null);
        }
    }

    private void onOpened(Animator animation) {
        mOpened = true;
        mSearchEditText.requestFocus();
        if (mOpenListener != null) {
            mOpenListener.onAnimationEnd(animation);
        }
    }

    /**
     * Hides the search field, shrinking it back to where it opened from when animated.
     */
    public void startCloseAnimation(boolean animate) {
        mOpened = false;
        if (animate) {
            mSearchPanel.animate()
                    .translationX(mStartOffset >= 0 ? mStartOffset - mSearchPanel.getLeft() : 0)
                    .scaleX(0.2f).alpha(0f).setDuration(CLOSE_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mSearchPanel.setVisibility(INVISIBLE);
                            if (mCloseListener != null) {
                                mCloseListener.onAnimationEnd(animation);
                            }
                        }
                    }).start();
        } else {
            mSearchPanel.setVisibility(INVISIBLE);
            if (mCloseListener != null) {
                mCloseListener.onAnimationEnd(null);
            }
        }
    }

    /**
     * In edit mode the title (the number of selected results) shows instead of the search field.
     */
    public void setEditMode(boolean editMode) {
        mSearchPanel.setVisibility(editMode ? GONE : VISIBLE);
    }
}
