package ru.pelraro.mailbox.cmd;

import java.io.OutputStream;

/**
 * An output stream that keeps nothing and only counts the bytes written to it, to learn the size
 * that compressed data would have.
 */
class ByteCountOutputStream extends OutputStream {

    private long mCount;

    @Override
    public void write(int b) {
        mCount++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        mCount += len;
    }

    public long getCount() {
        return mCount;
    }
}
