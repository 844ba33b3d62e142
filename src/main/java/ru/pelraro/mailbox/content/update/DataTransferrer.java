/*
 * Binds a source helper, a target helper and a Transfer strategy so the copy runs with one call; a
 * null strategy yields FAILED instead of throwing.
 */
package ru.pelraro.mailbox.content.update;

import android.database.sqlite.SQLiteOpenHelper;

public class DataTransferrer<T extends SQLiteOpenHelper> {
    private final T mFrom;
    private final T mTo;
    private final Transfer<TransferResult, T> mTransfer;

    public DataTransferrer(T from, T to, Transfer<TransferResult, T> transfer) {
        mFrom = from;
        mTo = to;
        mTransfer = transfer;
    }

    public TransferResult transfer() {
        return mTransfer == null ? TransferResult.FAILED : mTransfer.transfer(mFrom, mTo);
    }
}
