/*
 * Image-scale picker built on ScaleAttachDialog. ScaleOptions checks each ScaleSize against the
 * attachment data and creates the fragment with the available scales, the title and the data as
 * arguments. The dialog ignores touches outside it. Picking an item puts that scale's attachment
 * entry into the response intent, and logs the chosen quality only while the fragment is added.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes.AttachScalesData;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes.ScaleSize;

/**
 * Provides additional features to parent dialog.
 * 1. Do not allow dialog to be cancelled on touch
 * 2. Force tracking action selected
 * 3. Rest of differences inside ScaleOptions class
 *
 *  Provides factory method to calculate scale available
 */
public class ScaleAttachDialogs extends ScaleAttachDialog {
    /**
     * The available scales are computed once in the constructor, and hasAvailableScales reports
     * whether that array is non-empty.
     */
    public static class ScaleOptions {
        private final ScaleSize[] scales;
        private final AttachScalesData attachData;

        public ScaleOptions(AttachScalesData attachData) {
            this.attachData = attachData;
            this.scales = filterScales(attachData);
        }

        public boolean hasAvailableScales() {
            return scales.length > 0;
        }

        public ScaleAttachDialogs createFragment(int titleResId) {
            ScaleAttachDialogs fragment = new ScaleAttachDialogs();
            fragment.setArguments(createArguments(titleResId, scales, attachData));
            return fragment;
        }

        private ScaleSize[] filterScales(AttachScalesData attachData) {
            List<ScaleSize> list = new ArrayList<>();
            for (ScaleSize size : ScaleSize.values()) {
                if (isScaleAvailable(attachData, size)) {
                    // The computed size is written onto the enum constant itself. It is therefore
                    // shared wherever that constant is used and is overwritten by the next
                    // filtering.
                    size.setAttachScalesSizeKb(attachData.getScaledSize(size));
                    list.add(size);
                }
            }
            return list.toArray(new ScaleSize[list.size()]);
        }

        private boolean isScaleAvailable(AttachScalesData attachData, ScaleSize size) {
            // A scale qualifies when the data has that scale, or when it is ACTUAL and any scaled
            // attachments exist. In both cases its scaled size must be at most 2.62144E07, so a
            // size equal to that value still passes.
            return (attachData.isAttachHasScale(size)
                    || size == ScaleSize.ACTUAL && attachData.hasScaledAttachments())
                    && attachData.getScaledSize(size) <= 2.62144E07;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    protected static Bundle createArguments(int titleResId, ScaleAttachDialog.DialogActionItem[] scales, AttachScalesData attachScalesData) {
        Bundle args = new Bundle();
        args.putSerializable("actions", scales);
        args.putInt("title_res_id", titleResId);
        args.putSerializable("extra_scaled_attachments", attachScalesData);
        return args;
    }

    @Override
    protected void onItemPicked(Intent response, int which) {
        // The adapter item at the picked position is cast to ScaleSize, matching the ScaleSize
        // array stored under "actions".
        applyScaleAndTrack(response, (ScaleSize) getAdapter().getItem(which));
    }

    @Analytics
    private void applyScaleAndTrack(Intent response, ScaleSize scale) {
        AttachScalesData attachScalesData = (AttachScalesData) getArguments().getSerializable("extra_scaled_attachments");
        // Whatever getScaledAttachEntry returns must be Serializable, or this cast throws before
        // the response is filled.
        Serializable attachEntry = (Serializable) attachScalesData.getScaledAttachEntry(scale);
        response.putExtra("extra_scaled_attachments", attachEntry);

        // When the fragment is not added, a NullContextWrapper is used and the check below skips
        // logging; the response intent is still filled.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Quality", String.valueOf(scale));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent(
                    "Choose_Image_Compression_Action",
                    params
            );
        }
    }
}
