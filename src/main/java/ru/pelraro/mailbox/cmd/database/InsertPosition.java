package ru.pelraro.mailbox.cmd.database;

/**
 * Where a merge put an added item: its index in the merged range, 0 being the top (newest).
 */
public class InsertPosition {

    private final int mIndex;

    public InsertPosition(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
