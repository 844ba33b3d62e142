package ru.pelraro.util.bitmapfun.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A size-bounded cache of files in one folder, one file per key and value index. A value is
 * written to a temporary file and appears only when its editor commits. When the folder grows past
 * its maximum size, the least recently used files are deleted.
 */
public final class DiskLruCache {
    private static final String TEMP_SUFFIX = ".tmp";

    private final File mDirectory;
    private final int mValueCount;
    private final long mMaxSize;
    private boolean mClosed;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        mDirectory = directory;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in the folder, creating the folder when needed.
     *
     * @param appVersion the version of the stored data; kept for the callers' bookkeeping
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        cache.deleteTemporaryFiles();
        return cache;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    /**
     * @return the stored values of the key, or null when it has none.
     */
    public synchronized DiskLruCacheSnapshot get(String key) throws IOException {
        checkNotClosed();
        File[] files = new File[mValueCount];
        for (int i = 0; i < mValueCount; i++) {
            files[i] = cleanFile(key, i);
            if (!files[i].isFile()) {
                return null;
            }
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            file.setLastModified(now);
        }
        return new DiskLruCacheSnapshot(files);
    }

    /**
     * @return an editor for the key's values.
     */
    public synchronized DiskLruCacheEditor edit(String key) throws IOException {
        checkNotClosed();
        return new DiskLruCacheEditor(key);
    }

    public synchronized boolean hasEntry(String uri, String key) throws IOException {
        checkNotClosed();
        return cleanFile(key, 0).isFile();
    }

    /**
     * @return whether the key had values.
     */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        boolean removed = false;
        for (int i = 0; i < mValueCount; i++) {
            removed |= cleanFile(key, i).delete();
        }
        return removed;
    }

    /**
     * Deletes the least recently used files until the folder is within its maximum size.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    public synchronized void close() throws IOException {
        mClosed = true;
    }

    /**
     * Closes the cache and deletes all its files.
     */
    public synchronized void delete() throws IOException {
        close();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void trimToSize() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= mMaxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(left.lastModified(), right.lastModified());
            }
        });
        for (File file : files) {
            if (size <= mMaxSize) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                size -= length;
            }
        }
    }

    private void deleteTemporaryFiles() {
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(TEMP_SUFFIX)) {
                    file.delete();
                }
            }
        }
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private File cleanFile(String key, int index) {
        return new File(mDirectory, fileName(key) + "." + index);
    }

    private static String fileName(String key) {
        return key.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    /**
     * The values of one key as they were when it was read.
     */
    public static final class DiskLruCacheSnapshot {
        private final File[] mFiles;

        private DiskLruCacheSnapshot(File[] files) {
            mFiles = files;
        }

        public InputStream getInputStream(int index) throws FileNotFoundException {
            return new FileInputStream(mFiles[index]);
        }
    }

    /**
     * Writes the values of one key; they replace the stored ones on {@link #commit()}.
     */
    public final class DiskLruCacheEditor {
        private final String mKey;

        private DiskLruCacheEditor(String key) {
            mKey = key;
        }

        public OutputStream newOutputStream(int index) throws FileNotFoundException {
            return new FileOutputStream(tempFile(index));
        }

        /**
         * @return the file where the value will be once committed.
         */
        public File getFile(int index) {
            return cleanFile(mKey, index);
        }

        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                for (int i = 0; i < mValueCount; i++) {
                    File temp = tempFile(i);
                    File clean = cleanFile(mKey, i);
                    if (temp.isFile()) {
                        clean.delete();
                        if (!temp.renameTo(clean)) {
                            throw new IOException("cannot commit " + clean);
                        }
                    }
                }
                trimToSize();
            }
        }

        private File tempFile(int index) {
            return new File(mDirectory, fileName(mKey) + "." + index + TEMP_SUFFIX);
        }
    }
}
