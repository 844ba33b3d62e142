package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zoomable picture of an image attachment in the attachment gallery.
 */
public class AttachImageView extends ImageTransformerView {

    public AttachImageView(Context context) {
        this(context, null);
    }

    public AttachImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
