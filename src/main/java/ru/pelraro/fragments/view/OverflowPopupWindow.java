/*
 * Shows a list of action items in a focusable popup whose width and height are fixed in the
 * constructor from the adapter contents and the padding of the popup background drawable. A global
 * layout listener on the root view records the root height and how much of it lies outside the
 * visible display frame, which the touch interceptor compares against raw touch positions. dismiss
 * detaches the listeners and drops contentView, so the list view and click listener methods work
 * only before dismissal.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;
import ru.pelraro.fragments.adapter.ItemListAdapter;
import ru.pelraro.uikit.utils.ViewUtils;

public class OverflowPopupWindow<T extends ScaleAttachDialog.DialogActionItem> extends PopupWindow {
    /**
     * Null after dismiss; getListView and setOnItemClickListener2 need it non-null.
     */
    private ViewGroup contentView;
    /**
     * Root height minus visible frame height, refreshed on every global layout; e.g. root 1920
     * with a visible frame from 0 to 1200 gives 720.
     */
    private int keyboardHeight;
    private int rootHeight;
    private ItemListAdapter adapter;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            View rootview = getContentView().getRootView();
            rootview.getWindowVisibleDisplayFrame(r);
            rootHeight = rootview.getRootView().getHeight();
            keyboardHeight = rootHeight - (r.bottom - r.top);
        }
    };

    public OverflowPopupWindow(Context context, List<T> itemList, AdapterView.OnItemClickListener itemClickListener) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // createContentView also stores adapter, which computeWidth and computeHeight read, so
        // both size calls must stay after it.
        contentView = createContentView(context, R.layout.list_popup_content, itemList);
        setContentView(contentView);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        // Removed again in dismiss; until the first layout pass rootHeight and keyboardHeight stay
        // 0.
        getContentView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setTouchInterceptor(new TouchInterceptor());
        setOnItemClickListener2(itemClickListener);
        setHeight(computeHeight(context));
        setWidth(computeWidth(context));
    }

    protected ViewGroup createContentView(Context context, int layoutId, List<T> itemList) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so layout attributes on the root element are not resolved
        // against a container.
        ViewGroup contentView = (ViewGroup) inflater.inflate(layoutId, null);
        adapter = new ItemListAdapter<>(context.getApplicationContext(), itemList);
        ListView listView = (ListView) contentView.findViewById(R.id.popup_list);
        listView.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void dismiss() {
        // The window closes first; the null guard makes a second dismiss skip the teardown, which
        // would otherwise fail on the cleared contentView.
        super.dismiss();
        if (contentView != null) {
            setContentView(null);
            // These lookups go through contentView, so they must run before it is cleared below.
            getListView().setOnItemClickListener(null);
            contentView.setOnTouchListener(null);
            setTouchInterceptor(null);
            ViewUtils.removeOnGlobalLayoutListener(contentView.getRootView(), layoutListener);
            contentView = null;
        }
    }

    public void setOnItemClickListener2(AdapterView.OnItemClickListener l) {
        getListView().setOnItemClickListener(l);
    }

    protected ListView getListView() {
        return (ListView) contentView.findViewById(R.id.popup_list);
    }

    public ItemListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Width is the widest measured item plus the background's left and right padding, clamped to
     * the min and max dimens; e.g. widest 180, padding 8 and 8, min 112 and max 280 give 196. With
     * no items only the padding remains before clamping.
     */
    private int computeWidth(Context context) {
        int maxWidth = 0;
        for (int position = 0; position < getAdapter().getCount(); position++) {
            int itemWidth = measureItemWidth(context, position);
            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }
        Rect bg = getPadding2(context);
        int width = bg.left + bg.right + maxWidth;
        int minWidth = getMinWidth(context);
        int maxWidth2 = getMaxWidth(context);
        if (width < minWidth) {
            width = minWidth;
        } else if (width > maxWidth2) {
            width = maxWidth2;
        }
        return width;
    }

    private int measureItemWidth(Context context, int position) {
        // A fresh view per position with no parent; width is capped at the max dimen and height is
        // unconstrained, mode 0 being UNSPECIFIED.
        View itemView = getAdapter().getView(position, null, null);
        itemView.measure(View.MeasureSpec.makeMeasureSpec(getMaxWidth(context), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, 0));
        return itemView.getMeasuredWidth();
    }

    private int getMaxWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.overflow_popup_max_width);
    }

    private int getMinWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.overflow_popup_min_width);
    }

    /**
     * Uses a fixed per-item height rather than measuring; e.g. padding 4 top and 4 bottom with 3
     * items of 48 gives 152.
     */
    public int computeHeight(Context context) {
        Rect bg = getPadding2(context);
        int height = bg.top + getAdapter().getCount() * context.getResources()
                .getDimensionPixelSize(R.dimen.listpopup_window_item_height);
        height += bg.bottom;
        return height;
    }

    private Rect getPadding2(Context context) {
        // getPadding fills this new rect from the popup background drawable loaded from resources.
        Rect bg = new Rect();
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(R.drawable.popup_bg);
        drawable.getPadding(bg);
        return bg;
    }

    /**
     * Consumes every ACTION_OUTSIDE event and lets other actions continue by returning false.
     */
    private class TouchInterceptor implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = true;
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                Rect popupRect = new Rect();
                getContentView().getGlobalVisibleRect(popupRect);
                // Compares raw screen coordinates with the content view's global visible rect and
                // dismisses when the point lies inside it.
                if (popupRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    dismiss();
                } else if (isOutsideTouch(event)) {
                    // outside touches are consumed either way
                }
            } else handled = false;
            return handled;
        }

        /**
         * True when both raw coordinates are 0, or when the popup is showing and raw Y is greater
         * than rootHeight - keyboardHeight; with 1920 and 720 that is any Y past 1200.
         */
        private boolean isOutsideTouch(MotionEvent event) {
            return event.getRawX() == 0 && event.getRawY() == 0
                    || (isShowing() && event.getRawY() > rootHeight - keyboardHeight);
        }
    }
}
