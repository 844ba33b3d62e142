package ru.pelraro.util.bitmapfun.upgrade;

/**
 * Exposes the task currently bound to an image holder.
 */
public interface BitmapWorkerTaskProvider {
    /**
     * Returns the currently active bitmap worker task.
     */
    BitmapWorker.BitmapWorkerTask getBitmapWorkerTask();
}
