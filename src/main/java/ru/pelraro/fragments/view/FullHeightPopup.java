/*
 * Overflow popup whose getMaxAvailableHeight ignores the anchor and offset and reports the popup's
 * own set height, so any caller asking for available space gets the full computed list height.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;

public class FullHeightPopup<T extends ScaleAttachDialog.DialogActionItem> extends OverflowPopupWindow<T> {

    public FullHeightPopup(Context context, List<T> itemList, AdapterView.OnItemClickListener itemClickListener) {
        super(context, itemList, itemClickListener);
    }

    @Override
    public int getMaxAvailableHeight(View anchor, int yOffset) {
        return getHeight();
    }
}
