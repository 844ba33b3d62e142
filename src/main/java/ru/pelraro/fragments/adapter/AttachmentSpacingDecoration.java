package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import gmail.google.mail.app.R;

/**
 * Leaves a gap between the attachment cells of a mail (none before the first).
 */
public class AttachmentSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;

    public AttachmentSpacingDecoration(Context context) {
        mSpacing = context.getResources().getDimensionPixelSize(R.dimen.attachment_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(parent.getChildAdapterPosition(view) > 0 ? mSpacing : 0, 0, 0, 0);
    }
}
