/*
 * Links one item of a combined list to the child adapter that owns it, through the adapter index,
 * the position inside that adapter and the item's identifier. The index is fixed at creation,
 * while the relative position and the id can be changed later. Equality and hash codes use all
 * three values.
 */
package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.Identifier;

public class AdapterPositionInfo<T extends Comparable> implements Identifier<T> {
    private final int adapterIndex;
    /**
     * Mutable, and only this package can change it through setRelativePosition.
     */
    private int relativePosition;
    private T itemId;

    public AdapterPositionInfo(int relativePosition, int adapterIndex, T itemId) {
        this.relativePosition = relativePosition;
        this.adapterIndex = adapterIndex;
        this.itemId = itemId;
    }

    public int getAdapterIndex() {
        return adapterIndex;
    }

    public int getRelativePosition() {
        return relativePosition;
    }

    void setRelativePosition(int relativePosition) {
        this.relativePosition = relativePosition;
    }

    @Override
    public String toString() {
        // Adapter index 1 is printed as BANNER and any other index as MSG.
        return "AdapterConvertPositionInfo{" +
                "mItemId=" + itemId +
                ", mRelativePosition=" + relativePosition +
                ", mAdapterIndex=" + (adapterIndex == 1 ? "BANNER" : "MSG") +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdapterPositionInfo)) return false;

        AdapterPositionInfo that = (AdapterPositionInfo) o;

        // The id must not be null, since equals is called on it.
        return adapterIndex == that.adapterIndex &&
                relativePosition == that.relativePosition &&
                itemId.equals(that.itemId);
    }

    @Override
    public int hashCode() {
        // The hash uses the mutable position and id, so changing either while the object is a hash
        // key moves it to a different bucket.
        int result = relativePosition;
        result = 31 * result + adapterIndex;
        result = 31 * result + itemId.hashCode();
        return result;
    }

    @Override
    public T getId() {
        return itemId;
    }

    @Override
    public void setId(T id) {
        this.itemId = id;
    }
}
