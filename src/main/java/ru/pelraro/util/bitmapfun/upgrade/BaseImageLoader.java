/*
 * Loads an avatar bitmap. processBitmap, the BitmapWorker hook, hands the record to
 * downloadAndDecode, which fetches the image bytes into a memory buffer through the supplied
 * ImageDownloader or, when the downloader or context is missing, through a plain HTTP request.
 * After a successful download that reports an expiry date, the record receives that metadata and
 * is saved. The buffer is then decoded in two passes, bounds first and pixels second, and the
 * pixel pass is skipped when hasEnoughMemory finds too little free heap.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ImageFetcher")
public class BaseImageLoader extends BitmapWorker {

	public BaseImageLoader(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		checkNetworkConnection(context);
	}

	/**
	 * Shows a toast if no network connection is available.
	 * 
	 * @param context
	 */
	private void checkNetworkConnection(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// This fires when there is no active network, or when it is neither connected nor
		// connecting; nothing else depends on the result.
		if (!((activeNetwork != null) && activeNetwork.isConnectedOrConnecting())) {
			Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Download the image described by the avatar record, store its cache settings and decode it.
	 * 
	 * @return the decoded bitmap, null if it could not be decoded
	 */
	private Bitmap downloadAndDecode(AvatarRecord avatarData, int loadWidth, int loadHeight,
			Context context, ImageDownloader downloader) {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		boolean success;
		Date expiringDate = null;
		String etag = null;
		boolean isLocalAvatar = false;
		long maxAge = 0;

		// The downloader path needs both the context and the downloader; if either is missing, the
		// record's URL, returned by toString, is fetched directly.
		if ((context != null) && (downloader != null)) {
			success = downloader.downloadToStream(avatarData, outStream, context, loadWidth, loadHeight);
			if (success) {
				expiringDate = downloader.getExpiredDate();
				isLocalAvatar = downloader.isLocalAvatar();
				etag = downloader.getEtag();
				maxAge = downloader.getMaxAge();
			}
		} else {
			final String urlString = avatarData.toString();
			success = downloadUrlToStream(urlString, outStream, loadWidth, loadHeight);
		}
		// Etag and max age are written on every call, so a failed download or the HTTP path resets
		// them to null and 0.
		avatarData.setEtag(etag);
		avatarData.setMaxAge(maxAge);

		// The record is saved only when the download succeeded and reported an expiry date; the
		// HTTP path never supplies a date, so it never saves here.
		if (success && expiringDate != null) {
			avatarData.setExpiredDate(expiringDate);
			avatarData.setLocalAvatar(isLocalAvatar);
			avatarData.saveIfNeeded(context);
		}
		try {
			// Decoding runs even after a failed download; an out-of-memory report held in the
			// exception is turned into the error built with the context and thrown.
			return decodeBitmapFromStream(outStream, loadWidth, loadHeight);
		} catch (final DecodeBitmapFileMemoryError.HolderException e) {
			throw e.getBuilder().build(context);
		}
	}

	/**
	 * Return a bitmap from the given stream
	 * 
	 * @param stream
	 * @param loadWidth
	 * @param loadHeight
	 * @return the decoded bitmap, null if there is not enough memory left
	 * @throws DecodeBitmapFileMemoryError.HolderException
	 */
	private Bitmap decodeBitmapFromStream(ByteArrayOutputStream stream, int loadWidth, int loadHeight)
			throws DecodeBitmapFileMemoryError.HolderException {
		// These are declared outside the try, so the out-of-memory report carries whatever sizes
		// were reached; if the first pass fails they are still 0, 0 and 1.
		int outWidth = 0, outHeight = 0, inSampleSize = 1;
		try {

			final byte[] bytes = stream.toByteArray();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image bounds into outWidth and outHeight and allocates
			// no pixels.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(bytes, 0, stream.size(), options);

			outWidth = options.outWidth;
			outHeight = options.outHeight;
			options.inJustDecodeBounds = false;
			// The sample size is derived from the source bounds and the requested size, and must
			// be set before the second pass, which reuses these options.
			options.inSampleSize = BitmapFileDecoder.calculateInSampleSize(options, loadWidth, loadHeight);
			inSampleSize = options.inSampleSize;
			// Test if there is enough memory left
			return hasEnoughMemory(options, loadHeight, loadWidth) ? BitmapFactory.decodeByteArray(bytes, 0,
					stream.size(), options) : null;
		} catch (final OutOfMemoryError err) {
			final DecodeBitmapFileMemoryError.ReportBuilder report = new DecodeBitmapFileMemoryError.ReportBuilder(err);
			report.appendImageBytes(stream.toByteArray().length).appendBitmapOptions(outHeight, outWidth,
					inSampleSize, loadHeight, loadWidth);
			throw new DecodeBitmapFileMemoryError.HolderException(report);
		}
	}

	/**
	 * Check if we have enough memory available to decode width * height image
	 * 
	 * @param options
	 * @param height
	 * @param width
	 * @return
	 */
	private boolean hasEnoughMemory(BitmapFactory.Options options, int height, int width) {
		// A requested dimension of 0 falls back to the source dimension; for example, a 100 by 100
		// ARGB_8888 image needs 100 * 100 * 4 = 40000 bytes, which must be below maxMemory minus
		// totalMemory.
		final int totalHeight = (height == 0 ? options.outHeight : height);
		final int totalWidth = (width == 0 ? options.outWidth : width );
		final int bytesPerPixel = getBytesPerPixel(options.inPreferredConfig);
		final long maxMemory = Runtime.getRuntime().maxMemory();
		final long totalMemory = Runtime.getRuntime().totalMemory();
		return totalHeight * totalWidth * bytesPerPixel < maxMemory - totalMemory;
	}

	@Override
	protected Bitmap processBitmap(AvatarRecord param, int loadWidth, int loadHeight, Context context,
			ImageDownloader downloader) {
		return downloadAndDecode(param, loadWidth, loadHeight, context, downloader);
	}

	public boolean downloadUrlToStream(String urlString, OutputStream outputStream, int loadWidth,
			int loadHeight) {
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
			just_download: {
				Bitmap srcImg = BitmapFactory.decodeStream(in);

				if (srcImg == null) {
					out = null;
					break just_download;
				}

				// Only a square request crops: a 300 by 200 source is cut at x = (300 - 200) / 2 =
				// 50 into a 200 by 200 centre square, while a square source is kept whole.
				if (loadWidth == loadHeight && srcImg.getWidth() > srcImg.getHeight()) {
					// resulting bitmap will be a square that contains the 'center' part of the rectangle
					srcImg = Bitmap.createBitmap(srcImg, (srcImg.getWidth() - srcImg.getHeight()) / 2, 0,
							srcImg.getHeight(), srcImg.getHeight());
				} else if (loadWidth == loadHeight && srcImg.getHeight() > srcImg.getWidth()) {
					// resulting bitmap will be a square that contains the 'center' part of the rectangle
					srcImg = Bitmap.createBitmap(srcImg, 0, (srcImg.getHeight() - srcImg.getWidth()) / 2,
							srcImg.getWidth(), srcImg.getWidth());
				}

				out = new BufferedOutputStream(outputStream, 8192);
				// The bitmap is re-encoded as PNG, so the caller's buffer holds PNG bytes whatever
				// format the server sent.
				srcImg.compress(Bitmap.CompressFormat.PNG, 99, out);
			}
		} catch (final IOException e) {
			// Only an IOException yields false; when the body does not decode, nothing is written
			// and true is returned.
			return false;
		} finally {
			try {
				if (out != null) {
					// Closing out flushes the buffered PNG into outputStream. Close errors are
					// ignored, and the connection is always disconnected.
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	private static int getBytesPerPixel(Bitmap.Config config) {
		int bytesPerPixel = 0;
		// ALPHA_8 gives 1, RGB_565 and ARGB_4444 give 2, and ARGB_8888 gives 4; any other config
		// gives 0, which makes the product in hasEnoughMemory 0.
		switch (config) {
		case ALPHA_8:
			bytesPerPixel = 1;
			break;
		case RGB_565:
		case ARGB_4444:
			bytesPerPixel = 2;
			break;
		case ARGB_8888:
			bytesPerPixel = 4;
			break;
		}
		return bytesPerPixel;
	}
}
