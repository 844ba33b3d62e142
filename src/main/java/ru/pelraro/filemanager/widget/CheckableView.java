package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.CheckableImageView;

/**
 * The check mark of a gallery cell: an image shown in the checked state when its item is
 * selected.
 */
public class CheckableView extends CheckableImageView {

    public CheckableView(Context context) {
        super(context);
    }

    public CheckableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
