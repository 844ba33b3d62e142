/*
 * Draws section header drawables over a RecyclerView, pinning the first visible section's header
 * near the top and pushing it up as the next header arrives, and reserves room for a divider above
 * each header after position 0. Sections come from getItemIdOffset: a negative value means no
 * section, and a position starts one when its value differs from the previous position's or it is
 * the first non-negative one. Header drawables are fetched once per offset value and cached.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Keyed by the getItemIdOffset value, so every position of a section shares one drawable;
     * entries are never removed here.
     */
    private final SparseArray<Drawable> drawableCache = new SparseArray<>();
    private final HeaderAdapter adapter;

    public StickyHeaderDecoration(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildPosition(view);
        // Position 0 gets no gap even when it starts a section.
        if (position > 0 && isHeaderPosition(position)) {
            outRect.top = adapter.getHeaderDivider().getIntrinsicHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        if (parent.getChildCount() > 0 && adapter.getItemCount() > 0) {
            drawCurrentHeader(c, parent);
            drawHeaders(c, parent);
        }
    }

    private void drawCurrentHeader(Canvas canvas, RecyclerView parent) {
        View firstVisibleView = parent.getChildAt(0);
        int firstVisiblePosition = parent.getChildPosition(firstVisibleView);
        if (adapter.getItemIdOffset(firstVisiblePosition) >= 0) {
            Drawable headerDrawable = getHeaderDrawable(parent, firstVisiblePosition);
            int headerLeft = firstVisibleView.getRight() - headerDrawable.getBounds().width();
            // The top is clamped at 0 so the header stays pinned while the first row scrolls off,
            // and the drawable's own height is added as an offset below that.
            int headerTop = Math.max(firstVisibleView.getTop(), 0) + headerDrawable.getBounds().height();

            View nextHeaderView = findNextHeaderView(parent);
            if (nextHeaderView != null) {
                int nextHeaderPosition = parent.getChildPosition(nextHeaderView);
                // Negative when the next header is within one first-row height of the top:
                // decorated top 40 with a 100 px first row gives -60, pushing the pinned header up
                // by 60 px.
                int nextHeaderTop = parent.getLayoutManager().getDecoratedTop(nextHeaderView) - firstVisibleView.getHeight();
                // Pushing happens only when that child really starts a section.
                boolean isWillDraggedInPlace = nextHeaderPosition > 0 && isHeaderPosition(nextHeaderPosition) && nextHeaderTop < 0;
                if (isWillDraggedInPlace) {
                    headerTop += nextHeaderTop;
                }
            }

            drawDrawable(canvas, headerDrawable, headerLeft, headerTop);
        }
    }

    private void drawHeaders(Canvas c, RecyclerView parent) {
        // Starts at 1 because child 0's header is drawn by drawCurrentHeader.
        for (int i = 1; i < parent.getChildCount(); i++) {
            final View firstVisibleView = parent.getChildAt(i);
            int firstVisiblePosition = parent.getChildPosition(firstVisibleView);
            boolean isHeader = isHeaderPosition(firstVisiblePosition);
            if (isHeader) {
                Drawable headerDrawable = getHeaderDrawable(parent, firstVisiblePosition);
                int headerLeft = firstVisibleView.getRight() - headerDrawable.getBounds().width();
                int headerTop = firstVisibleView.getTop() + headerDrawable.getBounds().height();
                drawDrawable(c, headerDrawable, headerLeft, headerTop);
                // Dividers are drawn only for child indexes past getStickyHeaderCount, just above
                // the header row, into the gap reserved by getItemOffsets.
                if (i > adapter.getStickyHeaderCount()) {
                    Drawable divider = adapter.getHeaderDivider();
                    // The divider spans from the left edge to the row's right edge.
                    divider.setBounds(0, 0, firstVisibleView.getRight(), divider.getIntrinsicHeight());
                    drawDrawable(c, divider, 0, firstVisibleView.getTop() - divider.getIntrinsicHeight());
                }
            }
        }
    }

    private void drawDrawable(Canvas c, Drawable drawable, int left, int top) {
        c.save();
        c.translate(left, top);
        drawable.draw(c);
        c.restore();
    }

    /**
     * Returns the first child whose decorated top is below the parent's top edge, or null if there
     * is none.
     */
    private View findNextHeaderView(RecyclerView parent) {
        View result = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int top = parent.getLayoutManager().getDecoratedTop(view);
            if (top > 0) {
                result = view;
                break;
            }
        }

        return result;
    }

    /**
     * The drawable comes from findAdapterIndex for the position and is cached under that
     * position's offset value.
     */
    public Drawable getHeaderDrawable(RecyclerView parent, int position) {
        int workerId = adapter.getItemIdOffset(position);
        Drawable drawable = drawableCache.get(workerId);
        if (drawable == null) {
            drawable = adapter.findAdapterIndex(position);
            drawableCache.put(workerId, drawable);
        }
        return drawable;
    }

    /**
     * @return Is the current position a header position.
     */
    private boolean isHeaderPosition(int pos) {
        // The first section-start position is always a header. Example: offsets [-1, 3, 3, 5] give
        // headers at positions 1 and 3 only.
        boolean isHeader = true;
        int firstHeaderPos = findFirstHeaderPosition();
        if (firstHeaderPos != pos) {
            if (adapter.getItemIdOffset(pos) < 0) {
                isHeader = false;
            } else if (pos > 0 && pos < adapter.getItemCount()) {
                isHeader = adapter.getItemIdOffset(pos) != adapter.getItemIdOffset(pos - 1);
            } else {
                isHeader = false;
            }
        }
        return isHeader;
    }

    /**
     * Linear scan on every call, and isHeaderPosition calls it each time, so cost grows with item
     * count; -1 when no offset is non-negative.
     */
    private int findFirstHeaderPosition() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemIdOffset(i) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Supplies section keys, header drawables and the divider; a negative getItemIdOffset marks a
     * position with no section.
     */
    public interface HeaderAdapter {
        int getItemIdOffset(int position);

        int getStickyHeaderCount();

        Drawable getHeaderDivider();

        Drawable findAdapterIndex(int position);

        int getItemCount();
    }

}
