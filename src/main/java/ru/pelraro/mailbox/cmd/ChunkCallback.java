package ru.pelraro.mailbox.cmd;

/**
 * Callbacks that report the start of a chunked load and each chunk's success or failure.
 */
public interface ChunkCallback<T> {

    void onStart();

    void onChunkLoaded(T chunk);

    void onChunkFailed(T chunk);
}
