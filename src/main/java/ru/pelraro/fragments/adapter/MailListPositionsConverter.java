/*
 * Maps positions of a composite mail list to entries of the sub-adapter with adapter index 1, and
 * computes how far ahead to prefetch from the advertising settings. Without settings, no prefetch
 * range is given.
 */
package ru.pelraro.fragments.adapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailsListPositionsConverter")
class MailListPositionsConverter extends CompositeAdapter{

    private AdvertisingSettings advertisingSettings;

    public MailListPositionsConverter(DelegatingAdapter<? extends SelectionListener, String> items) {
        super(items);
    }

    void setAdvertisingSettings(AdvertisingSettings advertisingSettings) {
        this.advertisingSettings = advertisingSettings;
    }

    /**
     * Scans every position and keeps the last match, so a relative index that appears more than
     * once resolves to its highest position, and -1 means none.
     */
    private int findLastAdIndex(int relativeAdIndex) {
        int adIndex = -1;
        for (int i = 0; i < size(); i++) {
            AdapterPositionInfo item = getItem(i);
            if (item.getAdapterIndex() == 1 && item.getRelativePosition() == relativeAdIndex) {
                adIndex = i;
            }
        }
        return adIndex;
    }

    public int getPrefetchTarget(int from) {
        int to = 0;
        if (hasAdvertisingSettings() && size() != 0) {
            // Example: from 5 with distance 10 and size 12 gives 15, which is clamped to 11.
            to = from + notifyChanged().getPrefetchDistance();
            // A distance of 0 means prefetch to the end of the list.
            if (notifyChanged().getPrefetchDistance() == 0 || to >= size()) {
                to = size() - 1;
            }
        }
        return to;
    }

    public List<Integer> notifyRangeChanged(int left, int right) {
        List<Integer> result = new ArrayList<>();
        // Both bounds are inclusive.
        for (int i = left; i <= right; i++) {
            if (getItem(i).getAdapterIndex() == 1) {
                result.add(getItem(i).getRelativePosition());
            }
        }
        return result;
    }

    private AdvertisingSettings notifyChanged() {
        return advertisingSettings;
    }

    private boolean hasAdvertisingSettings() {
        return notifyChanged() != null;
    }

    public int getAdIndex(int relativeAdIndex) {
        return findLastAdIndex(relativeAdIndex);
    }
}
