package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.CloudAttachEntry;
import ru.pelraro.mailbox.content.FileType;
import ru.pelraro.util.FileSizeFormatter;

/**
 * Shows an attachment in an attachment cell: its name, size and file type icon, and its
 * thumbnail once that is loaded (the cell then takes the thumbnail's shape).
 */
public class AttachmentViewBinder {

    private final Context mContext;
    private final int mThumbnailMaxWidth;
    private final int mThumbnailMaxHeight;

    public AttachmentViewBinder(Context context) {
        mContext = context;
        mThumbnailMaxWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_max_width);
        mThumbnailMaxHeight = context.getResources().getDimensionPixelOffset(R.dimen.attachment_height);
    }

    /**
     * The extension of the attachment's name without the dot, empty when it has none.
     */
    public static String getExtensionWithoutDot(AttachInformation attach) {
        String name = attach.getFullName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public void bindViewHolder(AttachmentViewHolder holder, AttachInformation attach) {
        holder.name.setText(attach.getFullName());
        holder.size.setText(attach.getFileSizeInBytes() > 0 ? FileSizeFormatter.format(mContext, attach.getFileSizeInBytes()) : "");
        FileType type = (FileType) new FileTypeResolver().resolveType("." + getExtensionWithoutDot(attach), mContext);
        holder.icon.setImageResource(type.getRes());
        if (holder.defaultExtension != null) {
            // A type without an icon of its own (res 0) shows the extension on the default preview.
            boolean unknownType = type.getRes() == 0;
            holder.defaultExtension.setText(unknownType ? getExtensionWithoutDot(attach).toUpperCase() : "");
            holder.defaultExtension.setVisibility(unknownType ? View.VISIBLE : View.GONE);
        }
        holder.frame.setBackgroundResource(type.getBackground());
        holder.frame.setVisibility(View.GONE);
        // A reused cell drops the thumbnail and the width of the attachment it showed before.
        holder.thumbnail.setImageDrawable(null);
        holder.attachInternal.setLayoutParams(holder.internalParams);
        holder.attachLinkIcon.setVisibility(attach instanceof AttachLink || attach instanceof CloudAttachEntry ? View.VISIBLE : View.GONE);
        if (attach.hasThumbnail(mContext)) {
            AttachThumbnails.loadThumbnail(attach, new ThumbnailLoadedListener(mContext, holder), mContext,
                    mThumbnailMaxWidth, mThumbnailMaxHeight);
        }
    }

    /**
     * Binds a cell that is not in a list (the attachment gallery's own cell).
     */
    public void bindView(View container, AttachInformation attach) {
        bindViewHolder(new AttachmentViewHolder(container), attach);
    }

    /**
     * Whether the cell shows the attachment's loaded thumbnail.
     */
    public boolean isThumbnailLoaded(View container, AttachInformation attach) {
        AutoRotateImageView thumbnail = (AutoRotateImageView) container.findViewById(R.id.attachment_thumbnail);
        return attach.hasThumbnail(mContext) && thumbnail != null && thumbnail.getDrawable() != null
                && container.findViewById(R.id.attachment_frame).getVisibility() == View.VISIBLE;
    }

    public boolean hasThumbnail(View itemView, AttachInformation attach) {
        return isThumbnailLoaded(itemView, attach);
    }

    /**
     * The views of an attachment cell.
     */
    public static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        public final AutoRotateImageView thumbnail;
        public final ImageView icon;
        public final View frame;
        public final View attachLinkIcon;
        public final View attachInternal;
        public final TextView name;
        public final TextView size;
        /**
         * The extension shown over the default preview of an unknown type; not in every cell.
         */
        public final TextView defaultExtension;
        /**
         * The inflated size of the cell's content, which a loaded thumbnail replaces.
         */
        public final ViewGroup.LayoutParams internalParams;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            thumbnail = (AutoRotateImageView) itemView.findViewById(R.id.attachment_thumbnail);
            icon = (ImageView) itemView.findViewById(R.id.attachment_icon);
            frame = itemView.findViewById(R.id.attachment_frame);
            attachLinkIcon = itemView.findViewById(R.id.attachment_link_icon);
            attachInternal = itemView.findViewById(R.id.attachment_internal);
            name = (TextView) itemView.findViewById(R.id.attachment_name);
            size = (TextView) itemView.findViewById(R.id.attachment_size);
            defaultExtension = (TextView) itemView.findViewById(R.id.preview_default_extension);
            internalParams = attachInternal.getLayoutParams();
        }
    }
}
