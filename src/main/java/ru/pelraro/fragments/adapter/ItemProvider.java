package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import ru.pelraro.mailbox.cmd.ChunkCallback;

/**
 * Maps an adapter position to its source adapter and relative position.
 */
public interface ItemProvider extends ChunkCallback<RecyclerView.AdapterDataObserver> {

    /**
     * Throws when the position lies outside the combined list.
     */
    AdapterPositionInfo getItem(int position) throws IndexOutOfBoundsException;

}
