package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * The attachment cells of a mail; tapping a cell reports its position.
 */
public class ClickableAttachmentAdapter<T extends AttachInformation>
        extends AttachInfoAdapter<T, AttachmentViewBinder.AttachmentViewHolder> {

    /**
     * Told which attachment was tapped.
     */
    public interface OnAttachmentClickListener {
        void onAttachmentClick(int position);
    }

    private final OnAttachmentClickListener mListener;

    public ClickableAttachmentAdapter(Context context, List<T> items, OnAttachmentClickListener listener) {
        super(context, items);
        mListener = listener;
    }

    @Override
    protected AttachmentViewBinder.AttachmentViewHolder wrapView(View view) {
        final AttachmentViewBinder.AttachmentViewHolder holder = new AttachmentViewBinder.AttachmentViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    mListener.onAttachmentClick(position);
                }
            }
        });
        return holder;
    }
}
