/*
 * Static helpers for attachment files kept in an attachments folder under the app's external cache
 * directory, plus formatting of attachment counts and sizes. Prefetched files live in a per-mail
 * folder built from a prefix, the first email address parsed from the login, and the mail id. Each
 * such file is named from the attach's hashCode and its name's extension, so the name changes
 * whenever a hashed field changes. Storage checks guard the folder lookups, which return null when
 * the cache directory is missing or the media is not mounted writable. Other helpers copy, delete,
 * number and measure files and sort attachments by extension.
 */
package ru.pelraro.mailbox.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import gmail.google.mail.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import ru.pelraro.filemanager.models.MediaTypeResolver;
import ru.pelraro.util.ExternalStorage;
import ru.pelraro.util.FileNameUtils;
import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachmentHelper")
public class AttachmentHelper {


	/**
	 * Has slashes on both sides, so it can be joined between the cache path and a sub path by
	 * plain concatenation.
	 */
	public static final String ATTACHMENTS_DIR="/attachments/";

	private static final Pattern sAttachToCidPattern = Pattern.compile("\"([0-9;]+)\"\\s*:\\s*\"(cid:.*?)\"(?:$|,)");

	/**
	 * True only when the per-mail folder could be made and the hash-named file already exists
	 * there.
	 */
	public static boolean isAttachPrefetched(Context context, String mailPrefix, String mailId, String login, AttachInformation attach) {
		File file = getAttachPrefetchedFile(context, mailPrefix, mailId, login, attach);
		return file != null && file.exists();
	}

	public static File getAttachPrefetchedFile(Context context, String mailPrefix, String mailId, String login, AttachInformation attach) {
		return getAttachPrefetchedFile(getPrefetchAttachDir(context, mailPrefix, login, mailId), attach);
	}

	/**
	 * A null folder gives a null file. For an AttachLink, the hash covers name, content type, size
	 * and download link, so two equal links share one prefetched file.
	 */
	public static File getAttachPrefetchedFile(String path, AttachInformation attach) {
		File file = null;
		if (path != null) {
			String ext = FileNameUtils.getExtension(attach.getFullName());
			file = new File(path, String.format("%s%s", String.valueOf(attach.hashCode()), ext));
		}
		return file;
	}

	/**
	 * Removes <cache>/attachments/<login> and everything under it, using the login string as it
	 * is. Storage is not checked first, so getExtStorageCacheDir needs a non-null external cache
	 * dir. An IOException is only printed.
	 */
	public static void clearAttachmentsFolder(final Context context, final String login) {
		String path = new StringBuffer()
				.append(getExtStorageCacheDir(context))
				.append(ATTACHMENTS_DIR)
				.append(login)
				.toString();

		final File folder = new File(path);
		if(folder.exists()) {
			try {
				delete(folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Deletes depth-first: children go first, and a directory is removed only when it is empty
	 * afterwards. File.delete results are ignored, so a file that cannot be deleted leaves its
	 * parent directories in place and raises no error.
	 */
	public static void delete(File f) throws IOException {
		if (f.isDirectory()) {

			if(f.list().length == 0) f.delete();
			else {
				for (String e:f.list()) {
					delete(new File(f, e));
				}
				if(f.list().length == 0) f.delete();
			}

		} else {
			f.delete();
		}

	}

	/**
	 * Streams bytes through a 512 KiB buffer and creates or truncates the destination. The nested
	 * finally blocks close the output before the input even when a write fails. Any IOException,
	 * including a missing source, is printed and turned into false.
	 */
	public static boolean copyFile(final File source, File destination) {
		   try {
		          FileInputStream inputStream = new FileInputStream(source);
		          try {
		             FileOutputStream outputStream = new FileOutputStream(destination);
		             try {
		                final int buffer_size = 512 * 1024;
		                byte[] buffer = new byte[buffer_size];
		                while(true) {
		                   int count = inputStream.read(buffer);
		                   if (count == -1) {
		                      break;
		                   }
		                   outputStream.write(buffer, 0, count);
		                }
		             } finally {
		                outputStream.close();
		             }
		          } finally {
		             inputStream.close();
		          }
		          return true;
		   } catch (IOException e) {
		          e.printStackTrace();
		   }
		   return false;
	}

	/**
	 * Returns getAddress of the first parsed entry, or an empty string when the parser yields
	 * nothing.
	 */
	private static String extractEmail(String sender){
		String parsedEmail = "";
		EmailAddress[] addrs = AddressParser.parse(sender);
		if (addrs != null && addrs.length > 0) {
			EmailAddress addr = addrs[0];
			parsedEmail = addr.getAddress();
		}
		return parsedEmail;
	}

	/**
	 * Builds prefix/email/mailId/ with a trailing slash, which getPrefetchAttachDir then places
	 * under the attachments folder.
	 */
	private static String getAttachSubPath(String prefix, String login, String mailId) {
		String emailAddr = extractEmail(login);
		String filePath = new StringBuffer()
			.append(prefix)
			.append("/")
			.append(emailAddr)
			.append("/")
			.append(mailId)
			.append("/")
			.toString();

		return filePath;
	}

	/**
	 * Inserts (digit) before the last dot. For example, ("report.pdf", 2) gives "report(2).pdf",
	 * ("a.tar.gz", 1) gives "a.tar(1).gz", and a name with no dot, ("README", 3), gives
	 * "README(3)".
	 */
	public static String getNumberFileName(String fileName, int digit) {
		int index = fileName.lastIndexOf(".");
		if(index != -1)
			fileName = fileName .substring(0,index) +"("+digit +")"+fileName .substring(index, fileName .length());
		else
			fileName = fileName + "(" + digit + ")";
		return fileName;
	}

	/**
	 * The returned path ends with a slash, so the account variant below appends the account name
	 * directly.
	 */
	@Nullable
	public static String getAttachmentsDir(Context context) {
		if (!isExternalStorageAvailable(context)) {
			return null;
		}
		return getExtStorageCacheDir(context) + ATTACHMENTS_DIR;
	}

	@Nullable
	public static String getAttachmentsDir(Context context, String accountName) {
		String dir = getAttachmentsDir(context);
		if (dir != null) {
			return dir + accountName;
		}
		return null;
	}

	/**
	 * Sums file sizes under the whole attachments folder, across all accounts. Returns 0 when
	 * storage is unavailable.
	 */
	public static long getCacheFolderTotalSize(Context context) {
		String folder = getAttachmentsDir(context);
		long size = 0;
		if (folder != null) {
			FileNameUtils.Accumulator<Long> counter = new FileNameUtils.SizeAccumulator();
			FileNameUtils.traverse(folder, counter);
			size = counter.getResult();
		}
		return size;
	}

	/**
	 * Before API 18 the block getters return int. They are stored in long locals first, so the
	 * product is computed in long and does not overflow for storage above 2 GB.
	 */
	@SuppressLint("NewApi")
	public static long getTotalExternalSize(Context context) {
		long calculatedValue = 0;
		if (isExternalStorageAvailable(context)) {
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				long blockSize = statFs.getBlockSize();
				long blockCount = statFs.getBlockCount();

				calculatedValue = blockSize * blockCount;
			} else {
				calculatedValue = statFs.getTotalBytes();
			}
		}

		return calculatedValue;
	}

	public static long getAttachCountForUser(Context context, String accountName) {
		String folder = getAttachmentsDir(context, accountName);
		long size = 0;
		if (folder != null) {
			FileNameUtils.Accumulator<Long> counter = new FileNameUtils.CountAccumulator();
			FileNameUtils.traverse(folder, counter);
			size = counter.getResult();
		}
		return size;
	}
	
	/**
	 * Lists direct children except the .nomedia marker. The path must name an existing directory,
	 * because listFiles returns null otherwise and the loop throws NullPointerException.
	 */
	@NonNull
	public static ArrayList<String> getFileNamesInFolder(String path) {
		File folder = new File(path);
		File[] files = folder.listFiles();
		ArrayList<String> result = new ArrayList<String>();
		for(File file: files){
			if(!file.getName().equals(".nomedia")){
				result.add(file.getName());
			}
		}
		return result;
	}

	/**
	 * Creates the folder chain when it is missing and places an empty .nomedia file in it, which
	 * tells the Android media scanner to skip the folder. Returns null when storage is unavailable
	 * or mkdirs fails. A failure to create .nomedia is only printed, and the path is still
	 * returned.
	 */
	public static String getPrefetchAttachDir(Context context, String prefix, String login, String mailId) {
		String attachmentsDir = null;
		if (isExternalStorageAvailable(context)) {
			StringBuffer path = new StringBuffer().append(
					getExtStorageCacheDir(context)).append(ATTACHMENTS_DIR);
			File dir = new File(path.toString(), getAttachSubPath(prefix, login, mailId));
			if (dir.exists() || dir.mkdirs()) {
				File file = new File(dir, ".nomedia");
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				attachmentsDir = dir.getAbsolutePath();
			}
		}
		return attachmentsDir;
	}

	/**
	 * Needs both a non-null external cache dir and a mounted state.
	 */
	public static boolean isExternalStorageAvailable(Context context) {
		return !isExternalStorageNull(context) && isStorageAwailable();
	}

	/**
	 * A MIME type containing photoshop rules the file out before the image-extension check runs.
	 */
	public static boolean isImage(AttachInformation attach) {

		String fileExtension = getExtension(attach);
		if(isPhotoshopFile(fileExtension)) {
			return false;
		}
		return MediaTypeResolver.isImageExtension(fileExtension);
	}

	private static boolean isPhotoshopFile(String extension) {
		String mimeType = MediaTypeResolver.getMimeType(extension);
		return mimeType != null && mimeType.contains("photoshop");
	}

	public static boolean isImageFile(String path){
		boolean image = MediaTypeResolver.isImageExtension(FileNameUtils.getExtension(path).toLowerCase());
		return image;
	}

	@SuppressLint("NewApi")
	private static boolean isExternalStorageNull(Context context) {
		return context.getExternalCacheDir() == null;
	}

	private static boolean isStorageAwailable() {
		return Environment.MEDIA_MOUNTED.equals(ExternalStorage.getState()) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(ExternalStorage.getState());
	}

	/**
	 * Each factor is cast to long before the multiplication so the int product cannot overflow.
	 * Storage availability is not checked here.
	 */
	public static long getSDCardAvailableSpace(Context context) {
		StatFs stat = new StatFs(getExtStorageCacheDir(context));
		return ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
	}

	/**
	 * Throws NullPointerException when the external cache dir is null. getAttachmentsDir and
	 * getPrefetchAttachDir check isExternalStorageAvailable before calling this.
	 */
	@SuppressLint("NewApi")
	public static String getExtStorageCacheDir(Context context) {
		return context.getExternalCacheDir().getAbsolutePath();
	}

	public static String getDefaultAttachDirectory(){
		return  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/";
	}

	public static boolean isAttachLink(AttachInformation attach) {
		return attach instanceof AttachLink;
	}

	public static boolean isCloudAttach(AttachInformation attach) {
		return attach instanceof AttachCloud;
	}

	/**
	 * Lower-cases the extension so later lookups ignore case.
	 */
	public static String getExtension(AttachInformation attachInformation) {
		String attachName = attachInformation.getFullName();
		return FileNameUtils.getExtension(attachName).toLowerCase();
	}

	public static boolean isUnsupportedAttachFormat(Context context, AttachInformation attach) {
		String fileExtension = getExtension(attach);
		return MediaTypeResolver.isUnsupportedFormat(fileExtension, context);
	}


	public static String getAttachmentsLabelText(Context context, Collection<? extends AttachInformation> attachs) {
		return context.getString(R.string.attachments_label, getAttachmentsCountText(context, attachs), getFormattedAttachmentsSize(context, attachs));
	}

	private static String getFormattedAttachmentsSize(Context context, Collection<? extends AttachInformation> attachs) {
		return Attach.getFormattedSize(getAttachmentsSize(context, attachs), context);
	}

	/**
	 * Sums getFileSizeInBytes and gives 0 for an empty collection. An AttachLink with a null size
	 * throws when it is unboxed.
	 */
	private static long getAttachmentsSize(Context context, Collection<? extends AttachInformation> attachs) {
		long filesSize = 0;
		for (AttachInformation attach : attachs) {
			filesSize += attach.getFileSizeInBytes();
		}
		return filesSize;
	}

	// chooses the plural form of the word "file" that matches the count
	private static String getAttachmentsCountText(Context context, Collection<? extends AttachInformation> attachs) {
		int postfixId = R.string.mapp_file5;
		int itemCount = attachs.size();
		// Worked values: 1, 21 and 31 give mapp_file1. 2, 3, 4 and 23 give mapp_file2. 0, 5, 11
		// and 20 keep mapp_file5.
		if (itemCount % 10 > 1 && itemCount % 10 < 5) {
			postfixId = R.string.mapp_file2;
		} else if (itemCount % 10 == 1 && itemCount != 11) {
			postfixId = R.string.mapp_file1;
		}
		return itemCount + " " + context.getString(postfixId);
	}

	/**
	 * Picks the first free name: the target itself, then name(1), name(2) and so on, each built
	 * from the original name rather than from the previous try. The copy runs only when
	 * createNewFile reports that it made the file.
	 */
	public static void saveAttach(File sourceFile, File targetFile) throws IOException {
		int i=1;
		File file = new File(targetFile.getAbsolutePath());
		while (file.exists()) {
			file = new File(targetFile.getParentFile().getAbsolutePath(), AttachmentHelper.getNumberFileName(targetFile.getName(), i));
			i++;
		}
		if (file.createNewFile()) {
			AttachmentHelper.copyFile(sourceFile, file);
		}
	}


}
