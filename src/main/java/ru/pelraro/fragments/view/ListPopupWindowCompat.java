package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.widget.PopupWindowCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import gmail.google.mail.app.R;

import java.lang.reflect.Method;

import ru.pelraro.mailapp.Styles;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Popup window that shows the items of an adapter in a list anchored to a view.
 * An optional prompt view can be placed above or below the list.
 */
@LogConfig(logLevel = Level.D, logTag = "ListPopupWindowCompat")
public class ListPopupWindowCompat {
    private static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int POSITION_PROMPT_ABOVE = 0;
    private static final int POSITION_PROMPT_BELOW = 1;

    private Context mContext;
    private ListAdapter mAdapter;
    private PopupListView mDropDownList;
    private View mAnchorView;

    /**
     * Looked up once per class load; stays null when the platform's PopupWindow has no
     * setClipToScreenEnabled(boolean), and setClipToScreen then does nothing.
     */
    private static Method clipToScreenMethod;

    private boolean modal;
    /**
     * Upper bound on visible children for the delayed resize; with the default Integer.MAX_VALUE
     * any partly visible list qualifies.
     */
    int mListItemExpandMax;

    private int mPromptPosition;
    private View mPromptView;

    private int mDropDownHeight;
    private int mDropDownWidth;
    private int mDropDownHorizontalOffset;
    private int mDropDownVerticalOffset;
    /**
     * True once a vertical offset came from the style or from setVerticalOffset; until then
     * buildDropDown derives the offset from the background padding.
     */
    private boolean mDropDownVerticalOffsetSet;
    private int mDropDownGravity;
    private Drawable mDropDownSelector;
    private boolean mForceIgnoreOutsideTouch;
    private boolean mOutsideTouchable;

    private DataSetObserver mDataSetObserver;
    private Runnable mShowDropDownRunnable;

    private final ResizePopupRunnable mResizePopupRunnable;
    private final PopupTouchListener mTouchInterceptor;
    private final PopupScrollListener mScrollListener;
    private final ListSelectorHider mHideSelector;
    private AdapterView.OnItemSelectedListener mItemSelectedListener;
    private AdapterView.OnItemClickListener mItemClickListener;
    private Handler mHandler;
    private Rect mTempRect;

    private OverflowPopupWindow mPopup;

    static {
        try {
            clipToScreenMethod = PopupWindow.class.getDeclaredMethod("setClipToScreenEnabled", boolean.class);
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * Delegates with defStyleRes 0, so only the theme attribute defStyleAttr supplies style
     * defaults.
     */
    public ListPopupWindowCompat(Context context, AttributeSet attrs, int defStyleAttr, OverflowPopupWindow popup, AdapterView.OnItemClickListener listener) {
        this(context, attrs, defStyleAttr, 0, popup, listener);
    }

    public ListPopupWindowCompat(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes, OverflowPopupWindow popup, AdapterView.OnItemClickListener listener) {
        mDropDownHeight = WRAP_CONTENT;
        mDropDownWidth = WRAP_CONTENT;
        mDropDownGravity = Gravity.NO_GRAVITY;
        mForceIgnoreOutsideTouch = false;
        mOutsideTouchable = false;
        mListItemExpandMax = Integer.MAX_VALUE;
        mPromptPosition = POSITION_PROMPT_ABOVE;
        mResizePopupRunnable = new ResizePopupRunnable();
        mTouchInterceptor = new PopupTouchListener();
        mScrollListener = new PopupScrollListener();
        mHideSelector = new ListSelectorHider();
        mHandler = new Handler();
        mTempRect = new Rect();
        mContext = context;
        mItemClickListener = listener;
        // Index 0 of this attribute array is read as the horizontal offset and index 1 as the
        // vertical offset; both default to 0 pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, Styles.RoundedImageViewAttrs.listPopupWindow, defStyleAttr, defStyleRes);
        mDropDownHorizontalOffset = a.getDimensionPixelOffset(0,0);
        mDropDownVerticalOffset = a.getDimensionPixelOffset(1,0);
        // A styled offset of exactly 0 is indistinguishable from an unset one, so it will be
        // replaced by the background-derived offset.
        if(mDropDownVerticalOffset != 0) {
            mDropDownVerticalOffsetSet = true;
        }
        a.recycle();
        mPopup = popup;
        // Starts with INPUT_METHOD_NEEDED; ResizePopupRunnable later switches to
        // INPUT_METHOD_NOT_NEEDED, which changes how show() sizes a MATCH_PARENT height.
        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // These assignments replace the WRAP_CONTENT defaults set above, so the width is always
        // this dimension and the height whatever the popup computes.
        mDropDownWidth = context.getResources().getDimensionPixelSize(R.dimen.add_attach_dialog_width);
        mDropDownHeight = popup.computeHeight(context);
    }

    /**
     * <p>Sets the adapter that provides the data and the views to represent
     * the data in this popup window.</p>
     *
     * @param adapter The adapter to use to create this window's content.
     */
    public void setAdapter(ListAdapter adapter) {
        // The observer is created once and reused; only a previously set adapter is unregistered,
        // so passing null detaches the list from any data callbacks.
        if (mDataSetObserver == null) {
            mDataSetObserver = new AdapterDataObserver();
        } else if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }

        // It is possible that we are re-using this ListPopupWindow with a different
        // adapter, in which case, the underlying ListView must be notified. Depending
        // on how the popup was constructed, it's possible that the ListView hasn't
        // been created yet. In this case, we simply ignore the call.
        if (mDropDownList != null) {
            mDropDownList.setAdapter(mAdapter);
        }
    }

    /**
     * @return The view to which this popup window is anchored
     */
    public View getAnchorView() {
        return mAnchorView;
    }

    /**
     * <p>Set the anchor view that this list will be pinned to.</p>
     *
     * @param anchor The view to which this list popup will be anchored
     */
    public void setAnchorView(View anchor) {
        mAnchorView = anchor;
    }

    public void setVerticalOffset(int offset) {
        mDropDownVerticalOffset = offset;
        mDropDownVerticalOffsetSet = true;
    }

    public void setHorizontalOffset(int offset) {
        mDropDownHorizontalOffset = offset;
    }

    public void setDropDownGravity(int gravity) {
        mDropDownGravity = gravity;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        mItemClickListener = clickListener;
    }

    /**
     * Builds the content if needed, then either updates the showing popup in place or sizes and
     * shows it fresh; requires an anchor view whenever the width is WRAP_CONTENT or the popup is
     * first shown.
     */
    public void show() {
        int height = buildDropDown();
        int widthSpec = 0;
        int heightSpec = 0;
        boolean noInputMethod = isInputMethodNotNeeded();


        if (mPopup.isShowing()) {
            int widthSpecParam = mDropDownWidth;
            if(widthSpecParam == MATCH_PARENT) {
                // MATCH_PARENT is -1, so this keeps the value unchanged; update() treats -1 as
                // "leave current width".
                widthSpecParam = -1;
            } else if(widthSpecParam == WRAP_CONTENT) {
                // WRAP_CONTENT here means "as wide as the anchor", not the list's own content
                // width.
                widthSpecParam = getAnchorView().getWidth();
            }
            int heightSpecParam = height;
            if (mDropDownHeight == MATCH_PARENT) {
                if (!noInputMethod) {
                    heightSpecParam = MATCH_PARENT;
                }
                // With the IME not needed the height stays the computed value and the window
                // layout mode only fills the width when requested.
                if (noInputMethod) {
                    mPopup.setWindowLayoutMode(mDropDownWidth != MATCH_PARENT ?
                            0 : ViewGroup.LayoutParams.MATCH_PARENT, 0);
                } else {
                    mPopup.setWindowLayoutMode(
                            mDropDownWidth == MATCH_PARENT ? MATCH_PARENT : 0, MATCH_PARENT);
                }
            } else if (mDropDownHeight != WRAP_CONTENT) {
                heightSpecParam = mDropDownHeight;
            }

            // Outside touches are disabled when either flag is set; with both false the popup
            // dismisses on outside touch.
            mPopup.setOutsideTouchable(!(mOutsideTouchable || mForceIgnoreOutsideTouch));

            mPopup.update(getAnchorView(), mDropDownHorizontalOffset,
                    mDropDownVerticalOffset, widthSpecParam, heightSpecParam);
        } else {
            if (mDropDownWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                widthSpec = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                if (mDropDownWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    mPopup.setWidth(getAnchorView().getWidth());
                } else {
                    mPopup.setWidth(mDropDownWidth);
                }
            }

            if (mDropDownHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                heightSpec = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                if (mDropDownHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    mPopup.setHeight(height);
                } else {
                    mPopup.setHeight(mDropDownHeight);
                }
            }

            mPopup.setWindowLayoutMode(widthSpec, heightSpec);
            // Clipping is re-enabled on every fresh show; without the reflected method the popup
            // may extend past the screen.
            setClipToScreen(true);

            mPopup.setOutsideTouchable(!(mOutsideTouchable || mForceIgnoreOutsideTouch));
            mPopup.setTouchInterceptor(mTouchInterceptor);
            PopupWindowCompat.showAsDropDown(mPopup, getAnchorView(), mDropDownHorizontalOffset,
                    mDropDownVerticalOffset, mDropDownGravity);
            // Clears any selection carried over from an earlier show so no row looks pre-selected.
            mDropDownList.setSelection(AdapterView.INVALID_POSITION);

            // A non-modal popup posts mHideSelector to run forceListLayout again after the current
            // frame, when the window exists, so the selector stays hidden in touch mode.
            if (!modal || mDropDownList.isInTouchMode()) {
                forceListLayout();
            }
            if (!modal) {
                mHandler.post(mHideSelector);
            }
        }
    }

    /**
     * Dismiss the popup window.
     */
    public void dismiss() {
        // Drops the list, context and anchor; a later show() needs setAnchorView again, and
        // buildDropDown will recreate the list from mContext, which is now null.
        mPopup.dismiss();
        removePromptView();
        mPopup.setContentView((View) null);
        mDropDownList = null;
        mContext = null;
        mAnchorView = null;

        // Stops a pending delayed resize from calling show() on the dismissed popup.
        mHandler.removeCallbacks(mResizePopupRunnable);
    }

    private void removePromptView() {
        if (mPromptView != null) {
            final ViewParent parent = mPromptView.getParent();
            if (parent instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) parent;
                group.removeView(mPromptView);
            }
        }
    }

    public void forceListLayout() {
        if (mDropDownList != null) {
            // Makes PopupListView report touch mode, so the list lays out without a highlighted
            // selection.
            mDropDownList.mForceTouchMode = true;
            mDropDownList.requestLayout();
        }
    }

    /**
     * Returns {@code true} if the popup is showing, {@code false} otherwise.
     * @return {@code true} if the popup is showing, {@code false} otherwise
     */
    public boolean isShowing() {
        return mPopup.isShowing();
    }

    /**
     * @return <code>true</code> if this popup is configured to assume the user does not need
     * to interact with the IME while it is showing, <code>false</code> otherwise.
     */
    public boolean isInputMethodNotNeeded() {
        return mPopup.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
    }

    /**
     * <p>Builds the popup window's content if needed and returns the height the popup
     * should have.</p>
     *
     * @return the height of the popup content
     */
    private int buildDropDown() {
        ViewGroup dropDownView;
        int otherHeights = 0;

        // The list and its container are built only once per show cycle; later calls only
        // recompute heights from the existing prompt view.
        if (mDropDownList == null) {
            final Context context = mContext;

            mShowDropDownRunnable = new Runnable() {
                public void run() {
                    // Don't show the drop down if the view is no longer shown.
                    View view = getAnchorView();
                    if (view != null && view.getWindowToken() != null) {
                        show();
                    }
                }
            };

            // A non-modal popup overrides focus so the list draws focused states even though the
            // popup window may not hold focus.
            mDropDownList = new PopupListView(context, !modal);
            if (mDropDownSelector != null) {
                mDropDownList.setSelector(mDropDownSelector);
            }
            mDropDownList.setAdapter(mAdapter);
            mDropDownList.setOnItemClickListener(mItemClickListener);
            mDropDownList.setFocusable(true);
            mDropDownList.setFocusableInTouchMode(true);
            mDropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {

                    // Any real selection (e.g. from the keyboard) ends the forced touch mode so
                    // the selector becomes visible.
                    if (position != -1) {
                        final PopupListView dropDownList = mDropDownList;

                        if (dropDownList != null) {
                            dropDownList.mForceTouchMode = false;
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            mDropDownList.setOnScrollListener(mScrollListener);

            // A caller-supplied listener replaces the internal one above, so the touch-mode reset
            // no longer happens.
            if (mItemSelectedListener != null) {
                mDropDownList.setOnItemSelectedListener(mItemSelectedListener);
            }

            dropDownView = mDropDownList;

            View hintView = mPromptView;
            if (hintView != null) {
                // if a prompt view has been specified, place it together with the list
                // in a vertical container
                LinearLayout hintContainer = new LinearLayout(mContext);
                hintContainer.setOrientation(LinearLayout.VERTICAL);

                // The list gets weight 1 and height 0 so it takes whatever space the prompt leaves
                // in the container.
                LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout
                        .LayoutParams.MATCH_PARENT, 0, 1.0f);

                switch (mPromptPosition) {
                    case POSITION_PROMPT_ABOVE:
                        hintContainer.addView(hintView);
                        hintContainer.addView(mDropDownList, hintParams);

                        break;            
                    case POSITION_PROMPT_BELOW:
                        hintContainer.addView(mDropDownList, hintParams);
                        hintContainer.addView(hintView);

                        break;
                }

                // measure the hint's height to find how much more vertical space
                // we need to add to the drop down's height
                int widthSpec = View.MeasureSpec.makeMeasureSpec(mDropDownWidth, View.MeasureSpec.AT_MOST);
                // Height spec 0 is UNSPECIFIED, so the prompt reports its natural height within
                // the popup width.
                hintView.measure(widthSpec, 0);

                LinearLayout.LayoutParams hintLayoutParams =
                        (LinearLayout.LayoutParams) hintView.getLayoutParams();
                // Assumes the prompt has LinearLayout params, which holds once it was added to
                // hintContainer above; prompt 40px with margins 4 and 4 adds 48px.
                otherHeights += hintView.getMeasuredHeight() + hintLayoutParams.topMargin
                        + hintLayoutParams.bottomMargin;

                dropDownView = hintContainer;
            }

            mPopup.setContentView(dropDownView);
        } else {
            View hintView = mPromptView;
            if (hintView != null) {
                final LinearLayout.LayoutParams hintParams =
                        (LinearLayout.LayoutParams) hintView.getLayoutParams();
                // Reuses the prompt's measurement from the first build instead of measuring again.
                otherHeights = hintView.getMeasuredHeight() + hintParams.topMargin
                        + hintParams.bottomMargin;
            }
        }

        // getMaxAvailableHeight() subtracts the padding, so we put it back
        // to get the available height for the whole window.
        int padding = 0;
        Drawable background = mPopup.getBackground();
        if (background != null) {
            background.getPadding(mTempRect);
            padding = mTempRect.top + mTempRect.bottom;

            // If we don't have an explicit vertical offset, determine one from the window
            // background so that content will line up.
            if (!mDropDownVerticalOffsetSet) {
                // Pulls the popup up by the background's top padding so the content's top edge
                // aligns with the anchor; e.g. 8px padding gives offset -8.
                mDropDownVerticalOffset = -mTempRect.top;
            }
        } else {
            mTempRect.setEmpty();
        }
        final int maxHeight = mPopup.getMaxAvailableHeight(
                getAnchorView(), mDropDownVerticalOffset);

        // A forced ignore of outside touches or a MATCH_PARENT height skips measuring and takes
        // all available space.
        if (mForceIgnoreOutsideTouch || mDropDownHeight == MATCH_PARENT) {
            return maxHeight + padding;
        }

        final int widthSpec;

        switch(mDropDownWidth) {
            case WRAP_CONTENT:
                widthSpec = View.MeasureSpec.makeMeasureSpec(mContext
                        .getResources().getDisplayMetrics().widthPixels - (mTempRect.left + mTempRect.right),
                        View.MeasureSpec.AT_MOST);
                break;
            case MATCH_PARENT:
                widthSpec = View.MeasureSpec.makeMeasureSpec(mContext
                        .getResources().getDisplayMetrics().widthPixels - (mTempRect.left + mTempRect.right),
                        View.MeasureSpec.EXACTLY);
                break;
            default:
                widthSpec = View.MeasureSpec.makeMeasureSpec(mDropDownWidth,
                        View.MeasureSpec.EXACTLY);
                break;
        }

        // Measures all rows up to maxHeight minus the prompt space; e.g. 600px available with a
        // 48px prompt caps the list at 552px.
        int listContent = mDropDownList.measureHeightOfChildren(widthSpec, 0, -1,
                maxHeight - otherHeights, -1);
        // add padding only if the list has items in it, that way we don't add padding
        // when the list is empty
        if (listContent > 0) {
            otherHeights += padding;
        }

        return listContent + otherHeights;
    }

    /**
     * Enables or disables clipping of the popup to the screen through reflection.
     * Does nothing if the platform method is not available.
     */
    private void setClipToScreen(boolean enabled) {
        if (clipToScreenMethod != null) {
            try {
                // Any reflection failure is ignored and the popup keeps its default clipping.
                clipToScreenMethod.invoke(mPopup, enabled);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    private class ListSelectorHider implements Runnable {
        public void run() {
            forceListLayout();
        }
    }

    private class PopupTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // A press inside the popup bounds schedules a resize after 250 ms; releasing before
            // then cancels it.
            if (action == MotionEvent.ACTION_DOWN &&
                    mPopup != null && mPopup.isShowing()
                    && x >= 0 && x < mPopup.getWidth() && y >= 0 && y < mPopup.getHeight()) {
                mHandler.postDelayed(mResizePopupRunnable, 250);
            } else if (action == MotionEvent.ACTION_UP) {
                mHandler.removeCallbacks(mResizePopupRunnable);
            }
            // Never consumes the event, so the list still receives every touch.
            return false;
        }
    }

    private class PopupScrollListener implements AbsListView.OnScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Starting a touch scroll while the IME may be shown resizes at once instead of
            // waiting for the delayed run.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL &&
                    !isInputMethodNotNeeded() && mPopup.getContentView() != null) {
                mHandler.removeCallbacks(mResizePopupRunnable);
                mResizePopupRunnable.run();
            }
        }
    }

    private class AdapterDataObserver extends DataSetObserver {
        public void onChanged() {
            // A data change while showing re-runs show(), recomputing the height for the new item
            // count.
            if (isShowing()) {
                // Resize the popup to fit new content
                show();
            }
        }

        /**
         * An invalidated adapter dismisses the popup, which also clears the list and anchor.
         */
        public void onInvalidated() {
            dismiss();
        }
    }

    private class ResizePopupRunnable implements Runnable {
        public void run() {
            // Expands only when some items are off screen and no more than mListItemExpandMax rows
            // are visible; switching to INPUT_METHOD_NOT_NEEDED lets the popup cover the IME area.
            if (mDropDownList != null && mDropDownList.getCount() > mDropDownList.getChildCount() &&
                    mDropDownList.getChildCount() <= mListItemExpandMax) {
                mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                show();
            }
        }
    }

    /**
     * <p>Wrapper class for a ListView. This wrapper can hijack the focus to
     * make sure the list uses the appropriate drawables and states when
     * displayed on screen within a drop down.</p>
     */
    private static class PopupListView extends ListViewV7Compat {

        private boolean mForceTouchMode;
        private boolean mSelectionForced;
        private boolean mFocusOverride;

        public PopupListView(Context context, boolean focusOverride) {
            super(context, null, R.attr.dropDownListViewStyle);
            mFocusOverride = focusOverride;
            // Cache color hint 0 keeps scrolling rows transparent over the popup background.
            setCacheColorHint(0);
            setBackgroundResource(R.drawable.popup_bg);
        }

        @Override
        protected boolean isSelectionForced() {
            return mSelectionForced || super.isSelectionForced();
        }

        @Override
        public boolean isInTouchMode() {
            // Touch mode is faked only while both the focus override and forceListLayout's flag
            // are set.
            return (mFocusOverride && mForceTouchMode) || super.isInTouchMode();
        }

        @Override
        public boolean hasWindowFocus() {
            // When mFocusOverride is true these methods always report focus, so the list draws as
            // focused in a non-focused popup.
            return mFocusOverride || super.hasWindowFocus();
        }

        @Override
        public boolean isFocused() {
            return mFocusOverride || super.isFocused();
        }

        @Override
        public boolean hasFocus() {
            return mFocusOverride || super.hasFocus();
        }
    }

}
