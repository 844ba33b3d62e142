package ru.pelraro.util.bitmapfun.upgrade;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.uikit.view.Recyclable;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.ExternalStorage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * This class holds our bitmap caches (memory and disk).
 */
@LogConfig(logLevel = Level.D, logTag = "ImageCache")
public class ImageCache {

	/**
	 * Image compression settings
	 */
	private static final Bitmap.CompressFormat defaultCompressFormat = Bitmap.CompressFormat.PNG;

	private DiskLruCache diskCache;
	private LruCache<Object, BitmapDrawable> memoryCache;
	private HashSet<SoftReference<Bitmap>> reusableBitmaps;

	private final Object diskCacheLock = new Object();
	private boolean diskCacheStarting = true;
	private ImageCacheParams config;
	private ConcurrentHashMap<String, Date> expiredDates;

	/**
	 * Creating a new ImageCache object using the specified parameters.
	 * 
	 * @param params - The cache parameters to use to initialize the cache
	 */
	ImageCache(ImageCacheParams params) {
		// The memory cache callback uses expiredDates only after an entry has been removed, which
		// cannot happen before the constructor returns.
		init(params);
		expiredDates = new ConcurrentHashMap<String, Date>();
	}

	/**
	 * Initialize the cache, providing all parameters.
	 * 
	 * @param params - The cache parameters to initialize the cache
	 */
	private void init(ImageCacheParams params) {
		config = params;

		// Set up memory cache
		if (config.memoryCacheEnabled) {
			reusableBitmaps = new HashSet<SoftReference<Bitmap>>();

			memoryCache = new LruCache<Object, BitmapDrawable>(config.memCacheSize) {
				/**
				 * Measure item size in kilobytes rather than units which is more practical for a bitmap
				 * cache
				 */
				@Override
				protected int sizeOf(Object key, BitmapDrawable value) {
					// Sizes are in kilobytes to match memCacheSize. A 100x100 ARGB_8888 bitmap is
					// 40000 bytes, which counts as 39. Anything under 1 KB, or a null bitmap,
					// counts as 1, so every entry takes space.
					final int bitmapSize = getBitmapSize(value) / 1024;
					return bitmapSize == 0 ? 1 : bitmapSize;
				}

				@Override
				protected void entryRemoved(boolean evicted, Object key, BitmapDrawable oldValue,
						BitmapDrawable newValue) {
					// Runs on eviction, on explicit removal and when put replaces a value. The old
					// drawable is marked as not cached, and its bitmap may be offered for reuse
					// through inBitmap.
					if (Recyclable.class.isInstance(oldValue)) {
						final Recyclable recyclable = (Recyclable) oldValue;
						recyclable.setIsCached(false);
						// Add the bitmap to a SoftReference set for possible use with inBitmap later
						if (recyclable.canBeReused() && oldValue.getBitmap() != null) {
							synchronized (reusableBitmaps) {
								reusableBitmaps.add(new SoftReference<Bitmap>(oldValue.getBitmap()));
							}
						}
					}
					// The expiry date is dropped together with the memory entry, so a stale date
					// never outlives its bitmap.
					expiredDates.remove(key);
				}

			};
		}

		if (params.initOnCreate) {
			initDiskCache();
		}
	}

	/**
	 * Initializes the disk cache. Note that this includes disk access so this should not be executed
	 * on the main/UI thread. By default an ImageCache does not initialize the disk cache when it is
	 * created, instead you should call initDiskCache() to initialize it on a background thread.
	 */
	public void initDiskCache() {
		// Set up disk cache
		synchronized (diskCacheLock) {
			if (diskCache == null || diskCache.isClosed()) {
				File diskCacheDir = config.diskCacheDir;
				if (config.diskCacheEnabled && diskCacheDir != null) {
					if (!diskCacheDir.exists()) {
						if (!diskCacheDir.mkdirs()) {
						}
					}
					// The disk cache opens only when usable space exceeds the configured size, for
					// example more than 10485760 bytes by default. Otherwise diskCache stays null
					// and disk lookups return null.
					if (getUsableSpace(diskCacheDir) > config.diskCacheSize) {
						try {
							diskCache = DiskLruCache.open(diskCacheDir, 1, 1, config.diskCacheSize);
						} catch (final IOException e) {
							// Clearing the directory stops later initDiskCache calls from trying
							// to open it again.
							config.diskCacheDir = null;
						}
					}
				}
			}
			// Cleared and signalled on every path, even when the disk cache is disabled, the
			// directory is null, space is short or opening fails. Otherwise getBitmapFromDiskCache
			// would wait forever.
			diskCacheStarting = false;
			diskCacheLock.notifyAll();
		}
	}

	/**
	 * Adds a bitmap to the memory cache.
	 * 
	 * @param data Unique identifier for the bitmap to store
	 * @param value The bitmap drawable to store
	 * @param expiringDate The expiring date of the entry, may be null
	 */
	public void addBitmapToCache(Object data, BitmapDrawable value, Date expiringDate) {
		// Null keys or values are ignored.
		if (data == null || value == null) {
			return;
		}

		if (memoryCache == null) {
			return;
		}

		if (Recyclable.class.isInstance(value)) {
			// The entry is a Recyclable, so notify it
			// that it has been added into the memory cache
			((Recyclable) value).setIsCached(true);
		}

		memoryCache.put(data, value);

		if (expiringDate != null) {
			// Expiry dates are keyed by data.toString(), so getExpiryDate must be called with that
			// string. Nothing is stored when the memory cache is disabled.
			expiredDates.put(data.toString(), expiringDate);
		}
	}

	public void addBitmapToCache(Object data, BitmapDrawable value) {
		addBitmapToCache(data, value, null);
	}

	/**
	 * Adds a bitmap to both memory and disk cache.
	 * 
	 * @param avatarData The record describing the bitmap
	 * @param value The bitmap drawable to store
	 * @param context The context used to save the record
	 */
	public void addBitmapToCaches(AvatarRecord avatarData, BitmapDrawable value, Context context) {
		if (avatarData == null || value == null) {
			return;
		}

		// Memory first, then disk, both under the record's key.
		addBitmapToCache(avatarData.getKey(), value, avatarData.getExpiredDate());
		writeBitmapToDiskCache(avatarData, value, context);
	}

	private void writeBitmapToDiskCache(AvatarRecord avatarData, BitmapDrawable value, Context context) {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				// Add to disk cache
				String imageDataKey = avatarData.getKey();
				OutputStream out = null;
				try {
					DiskLruCache.DiskLruCacheSnapshot snapshot = diskCache.get(imageDataKey);
					// An existing entry is never overwritten. Its stream is only opened and
					// closed.
					if (snapshot == null) {
						final DiskLruCache.DiskLruCacheEditor editor = diskCache.edit(imageDataKey);
						if (editor != null) {
							out = editor.newOutputStream(0);
							value.getBitmap().compress(config.compressFormat, config.compressQuality, out);
							// The file path is read before commit and saved on the record. The
							// record is written to the database only when its saveToDatabase flag
							// is set.
							final String path = editor.getFile(0).getPath();
							editor.commit();
							out.close();
							avatarData.setFilePath(path);

							avatarData.saveIfNeeded(context);

						}
					} else {
						snapshot.getInputStream(0).close();
					}
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Get from memory cache.
	 * 
	 * @param data Unique identifier for which item to get
	 * @return The bitmap drawable if found in cache, null otherwise
	 */
	public BitmapDrawable getBitmapFromMemCache(Object data) {
		BitmapDrawable memValue = null;

		if (memoryCache != null) {
			memValue = memoryCache.get(data);
		}
		return memValue;
	}

	/**
	 * Get from disk cache.
	 * 
	 * @param data Unique identifier for the requested item
	 * @return The bitmap if found in cache, null otherwise
	 */
	public Bitmap getBitmapFromDiskCache(String data) throws DecodeBitmapFileMemoryError.HolderException {
		final String key = data;
		Bitmap bitmap = null;
		synchronized (diskCacheLock) {
			// Blocks until initDiskCache has run at least once. An interrupt is ignored and the
			// wait resumes.
			while (diskCacheStarting) {
				try {
					diskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (diskCache != null) {
				InputStream inputStream = null;
				try {
					final DiskLruCache.DiskLruCacheSnapshot snapshot = diskCache.get(key);
					if (snapshot != null) {
						inputStream = snapshot.getInputStream(0);
						if (inputStream != null) {
							// The cast requires the snapshot stream to be file-backed, because the
							// decoder works on the descriptor.
							final FileDescriptor fd = ((FileInputStream) inputStream).getFD();

							// Decode bitmap, but we don't want to sample so give
							// MAX_VALUE as the target dimensions
							bitmap = BitmapFileDecoder.decodeSampledBitmapFromDescriptor(fd, Integer.MAX_VALUE,
									Integer.MAX_VALUE, this);
						}
					}
				} catch (final IOException e) {
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
					}
				}
			}
			return bitmap;
		}
	}

	/**
	 * @param options - BitmapFactory.Options with out* options populated
	 * @return Bitmap that case be used for inBitmap
	 */
	protected Bitmap getReusableBitmap(BitmapFactory.Options options) {
		Bitmap bitmap = null;

		// Valid only when the memory cache is enabled; otherwise reusableBitmaps is null. Cleared
		// or immutable references are pruned during the scan, and the first fitting bitmap is
		// taken out of the set.
		synchronized (reusableBitmaps) {
			if (!reusableBitmaps.isEmpty()) {
				final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
				Bitmap item;

				while (iterator.hasNext()) {
					item = iterator.next().get();

					if (null != item && item.isMutable()) {
						// Check to see it the item can be used for inBitmap
						if (canUseForInBitmap(item, options)) {
							bitmap = item;

							// Remove from reusable set so it can't be used again
							iterator.remove();
							break;
						}
					} else {
						// Remove from the set if the reference has been cleared.
						iterator.remove();
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Closes the current {@link ImageCache} and restart it.
	 */
	public void close2() {
		clearMemoryCache();
		synchronized (diskCacheLock) {
			// Set before deleting so that disk readers wait during the restart. initDiskCache
			// clears it again. When there is no open disk cache, the flag stays set until
			// initDiskCache is called again.
			diskCacheStarting = true;
			if (diskCache != null && !diskCache.isClosed()) {
				try {
					diskCache.delete();
				} catch (IOException e) {
				}
				diskCache = null;
				initDiskCache();
			}
		}
	}

	public void clearMemoryCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
		expiredDates.clear();
	}

	/**
	 * Deletes the disk cache and opens it anew, empty; the memory cache is kept.
	 */
	public void clearDiskCache() {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					diskCache.delete();
				} catch (IOException e) {
				}
				diskCache = null;
			}
			initDiskCache();
		}
	}

	/**
	 * Empties the memory cache.
	 */
	public void clear() {
		clearMemoryCache();
	}

	/**
	 * @return the drawable kept in memory under the key, or null.
	 */
	public BitmapDrawable getCachedDrawable(Object key) {
		return getBitmapFromMemCache(key);
	}

	/**
	 * @return the bitmap kept under the key, from memory or else from the disk cache; null when
	 * there is none.
	 */
	public Bitmap getBitmap(String key) throws DecodeBitmapFileMemoryError.HolderException {
		BitmapDrawable drawable = getBitmapFromMemCache(key);
		if (drawable != null && drawable.getBitmap() != null) {
			return drawable.getBitmap();
		}
		return getBitmapFromDiskCache(key);
	}

	public LruCache<Object, BitmapDrawable> getMemoryCache() {
		return memoryCache;
	}

	/**
	 * Flushes the disk cache associated with this ImageCache object. Note that this includes disk
	 * access so this should not be executed on the main/UI thread.
	 */
	public void flushDiskCache() {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Closes the disk cache associated with this ImageCache object. Note that this includes disk
	 * access so this should not be executed on the main/UI thread.
	 */
	public void closeDiskCache() {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					if (!diskCache.isClosed()) {
						diskCache.close();
						// The reference is cleared only after a successful close.
						diskCache = null;
					}
				} catch (IOException e) {
				}
			}
		}
	}

	public boolean hasDiskEntry(String uri, String key) {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					return diskCache.hasEntry(uri, key);
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Moves the disk cache entry stored under the old key to the new key.
	 */
	public void renameDiskEntry(String oldKey, String newKey) {
		synchronized (diskCacheLock) {
			if (diskCache == null) {
				return;
			}
			try {
				final DiskLruCache.DiskLruCacheSnapshot snapshot = diskCache.get(oldKey);
				if (snapshot == null) {
					return;
				}
				final DiskLruCache.DiskLruCacheEditor editor = diskCache.edit(newKey);
				if (editor != null) {
					final InputStream in = snapshot.getInputStream(0);
					final OutputStream out = editor.newOutputStream(0);
					try {
						final byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						in.close();
						out.close();
					}
					editor.commit();
				}
				diskCache.remove(oldKey);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Removes the entry of the given record from the disk cache and the memory cache.
	 * 
	 * @param record The record whose entry is removed
	 */
	public void removeFromCaches(AvatarRecord record) {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					diskCache.remove(record.getKey());
				} catch (IOException e) {
				}
			}
			if (memoryCache != null) {
				// Removing from memory triggers entryRemoved, which also drops the expiry date and
				// may keep the bitmap for reuse.
				memoryCache.remove(record.getKey());
			}
		}
	}

	/**
	 * @param candidate - Bitmap to check
	 * @param targetOptions - Options that have the out* value populated
	 * @return true if <code>candidate</code> can be used for inBitmap re-use with
	 *         <code>targetOptions</code>
	 */
	static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
		boolean canUse = true;
		// From KitKat a smaller decoded bitmap may reuse a larger allocation. Before that, width
		// and height must match exactly and the image must be decoded unsampled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			canUse = fitsInAllocation(candidate, targetOptions);
		} else if (candidate.getWidth() != targetOptions.outWidth
				|| candidate.getHeight() != targetOptions.outHeight || targetOptions.inSampleSize != 1) {
			// Before KitKat the sizes must match exactly and no sampling is allowed
			canUse = false;
		}
		return canUse;
	}

	// The decoded bitmap must fit into the memory already allocated for the candidate
	@SuppressLint("NewApi")
	private static boolean fitsInAllocation(Bitmap candidate, BitmapFactory.Options targetOptions) {
		// Example: a 400x300 source with inSampleSize 2 decodes to 200x150. At 4 bytes per pixel
		// that is 120000 bytes, which must not exceed the candidate's allocation. The candidate's
		// own config sets the bytes per pixel.
		final int width = targetOptions.outWidth / targetOptions.inSampleSize;
		final int height = targetOptions.outHeight / targetOptions.inSampleSize;
		return width * height * getBytesPerPixel(candidate.getConfig()) <= candidate.getAllocationByteCount();
	}

	/**
	 * Return the byte usage per pixel of a bitmap based on its configuration.
	 * 
	 * @param config The bitmap configuration
	 * @return The byte usage per pixel
	 */
	static int getBytesPerPixel(Bitmap.Config config) {
		// ARGB_8888 gives 4 and RGB_565 or ARGB_4444 give 2. Every other config, including ALPHA_8
		// and null, gives 1.
		int bytesPerPixel = 2;
		if (config == Bitmap.Config.ARGB_8888) {
			bytesPerPixel = 4;
		} else if (config != Bitmap.Config.RGB_565 && config != Bitmap.Config.ARGB_4444) {
			bytesPerPixel = 1;
		}
		return bytesPerPixel;
	}

	/**
	 * A holder class that contains cache parameters.
	 */
	public static class ImageCacheParams {
		/**
		 * 5120 KB, that is 5 MB. The memory cache measures in kilobytes.
		 */
		public int memCacheSize = 1024 * 5;
		public int diskCacheSize = 1024 * 1024 * 10;
		public File diskCacheDir;
		public Bitmap.CompressFormat compressFormat = defaultCompressFormat;
		public int compressQuality = 70;
		public boolean memoryCacheEnabled = true;
		public boolean diskCacheEnabled = true;
		public boolean initOnCreate = false;

		/**
		 * Sets the memory cache size based on a percentage of the max available VM memory. Eg. setting
		 * percent to 0.2 would set the memory cache to one fifth of the available memory. Throws
		 * {@link IllegalArgumentException} if percent is < 0.05 or > .8. memCacheSize is stored in
		 * kilobytes instead of bytes as this will eventually be passed to construct a LruCache which
		 * takes an int in its constructor.
		 * 
		 * @param percent Percent of available app memory to use to size memory cache
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.05f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.05 and 0.8 (inclusive)");
			}
			// Result in kilobytes. With a 64 MB heap (67108864 bytes) and a percent of 0.2, this
			// gives 13107.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}

		/**
		 * Creates a new instance of cache parameters including a default location for the disk cache.
		 * 
		 * @param context The context to use
		 * @param uniqueName Cache directory name to append to the app cache directory
		 */
		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = getDiskCacheFile(context, uniqueName);
		}
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 * <p>
	 * Typically, External storage is available and is a better location for cache files (more space,
	 * sometimes faster). External storage may not be available however and in that case, fall back to
	 * the internal storage.
	 * 
	 * @param context The context to use
	 * @param uniqueName Cache directory name to append to the app cache directory
	 * @return The cache dir
	 */
	public static File getDiskCacheFile(Context context, String uniqueName) {
		final String path = usesExternalStorage(context) ? getExternalCacheDirPath(context)
				: getInternalCacheDirPath(context);

		// For example, uniqueName "thumbs" yields the thumbs directory under the chosen cache
		// directory.
		return new File(path + File.separator + uniqueName);
	}

	private static String getInternalCacheDirPath(Context context) {
		return context.getCacheDir().getPath();
	}

	private static String getExternalCacheDirPath(Context context) {
		return getExternalCacheDir(context).getPath();
	}

	// Whether the external cache directory can be used.
	private static boolean usesExternalStorage(Context context) {
		// External storage is used when it is mounted or built in, not shared over USB, and
		// provides a cache directory. The internal cache directory is used otherwise.
		return (Environment.MEDIA_MOUNTED.equals(ExternalStorage.getState()) || !isExternalStorageRemovable())
				&& !Environment.MEDIA_SHARED.equals(ExternalStorage.getState())
				&& getExternalCacheDir(context) != null;
	}

	/**
	 * Get the size in bytes of a bitmap in a BitmapDrawable. Note that from Android 4.4 (KitKat)
	 * onward this returns the allocated memory size of the bitmap which can be larger than the actual
	 * bitmap data byte count (in the case it was re-used).
	 * 
	 * @param value
	 * @return size in bytes
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int getBitmapSize(BitmapDrawable value) {
		Bitmap bitmap = value.getBitmap();

		// 0 for a drawable without a bitmap. From KitKat the allocation size is used, which can
		// exceed the pixel data of a reused bitmap.
		return bitmap == null ? 0 : PackageUtils.isKitKatOrLater() ? bitmap.getAllocationByteCount()
					: bitmap.getByteCount();
	}

	/**
	 * Check if external storage is built-in or removable.
	 * 
	 * @return True if external storage is removable (like an SD card), false otherwise.
	 */
	public static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	/**
	 * Get the external app cache directory.
	 * 
	 * @param context The context to use
	 * @return The external cache dir
	 */
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	/**
	 * Check how much usable space is available at a given path.
	 * 
	 * @param path The path to check
	 * @return The space available in bytes
	 */
	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	/**
	 * Get the cache entry's expiring date. If the date is null, means that the bitmap does not expire
	 * 
	 * @param key The value's key
	 * @return the expiring date for the key, <code>null</code> if no date found
	 */
	Date getExpiryDate(String key) {
		// null means the entry has no expiry date or is not in the memory cache.
		return expiredDates.get(key);
	}
}
