/*
 * Adds the given padding above the first item and below the last item of a RecyclerView, leaving
 * every other item's offsets as the base class sets them.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListPaddingDecoration extends RecyclerView.ItemDecoration
{
    private int padding;

    public ListPaddingDecoration(int padding)
    {
        super();
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildPosition(view);
        if (position == 0)
        {
            outRect.top = padding;
        }
        // A separate if rather than else, so a one-item list, where position 0 is also count - 1,
        // gets both top and bottom padding.
        if (position == parent.getAdapter().getItemCount() - 1)
        {
            outRect.bottom = padding;
        }
    }
}
