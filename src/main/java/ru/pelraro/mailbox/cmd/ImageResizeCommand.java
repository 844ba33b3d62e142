/*
 * Prepares an image for use as an avatar. ImageResizeUtils shrinks the source to the given maximum
 * size, then either the compressed file or the untouched source is decoded into a Drawable
 * together with its EXIF orientation. Any resize outcome other than a compressed file or
 * no-need-to-compress becomes an ERROR status carrying a ChangeAvatarCommand.DetailErrorCode, so
 * callers get the same codes as from an avatar upload.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ImageResizeCommand extends BaseCommand<ImageResizeCommand.ResizeParams, CommandStatus<?>> {

	private final Context context;

	/**
	 * Set only when compression produced a file; it is the path reported in ResizedImage and stays
	 * null when the source is used unchanged.
	 */
	private String compressedPath;
	private ImageResizeUtils.Status resizeStatus;
	private ChangeAvatarCommand.DetailErrorCode errorCode;

	@Override
	protected CommandStatus<?> onExecute() {
		return resizeImage();
	}

	public ImageResizeCommand(Context context, ResizeParams params) {
		super(params);
		this.context = context;
	}

	protected CommandStatus<?> resizeImage() {

		ImageResizeUtils.ImageResizeTask task = new ImageResizeUtils.ImageResizeTask(getParams().source);
		resizeStatus = task.resize(context, getParams().maxSize);
		CommandStatus<?> status;
		if(resizeStatus.equals(ImageResizeUtils.Status.COMPRESSED))
		{
			compressedPath = task.getResultPath();
			if(compressedPath != null)
			{
				status = loadResizedImage(new FileInputStreamWrapper(compressedPath));
			}else{   //set error status
				status = buildErrorStatus();
			}
		}
		else if(resizeStatus.equals(ImageResizeUtils.Status.NO_NEED_COMPRESS))
		{
			status = loadResizedImage(getParams().source);
		}
		else{
			status = buildErrorStatus();
		}

		return status;
	}

	protected CommandStatus<?> buildErrorStatus()
	{
		// Too-small images and unopenable sources get their own codes; every other status,
		// including unexpected ones, reports the size limit as exceeded.
		if(resizeStatus.equals(ImageResizeUtils.Status.IMAGE_SIZE_TOO_SMALL))
			errorCode = ChangeAvatarCommand.DetailErrorCode.PHOTO_TOO_SMALL;
		else if(resizeStatus.equals(ImageResizeUtils.Status.CANT_OPEN_SOURCE_FILE))
			errorCode = ChangeAvatarCommand.DetailErrorCode.UNKNOWN_FORMAT;
		else
			errorCode = ChangeAvatarCommand.DetailErrorCode.AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED;
		return errorCode != null
			   ? new CommandStatus.ERROR<>(errorCode)
			   : new CommandStatus.ERROR<>();
	}

	private CommandStatus<?> loadResizedImage(InputStreamWrapper source) {
		InputStream resizedStream = null;
		try {
			resizedStream = source.openInputStream(context);
			Drawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(resizedStream));
			// Orientation is read from the wrapper's file path, which is either the compressed
			// file or the original source.
			int exifOrientation = ImageResizeUtils.readExifOrientation(source.getFilePath());
			return new CommandStatus.OK<>(new ResizedImage(drawable, compressedPath, exifOrientation, source));
		} catch (FileNotFoundException e) {
			return new CommandStatus.ERROR<>(e);
		} finally {
			if (resizedStream != null) {
				try {
					resizedStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * maxSize is handed unchanged to ImageResizeTask.resize.
	 */
	public static class ResizeParams {
		private final InputStreamWrapper source;
		private final int maxSize;

		public ResizeParams(InputStreamWrapper source, int maxSize) {
			this.source = source;
			this.maxSize = maxSize;
		}
	}

	public static class ResizedImage {
		private final Drawable drawable;
		private final String path;
		private final int orientation;
		private final InputStreamWrapper wrapper;


		public ResizedImage(Drawable drawable, String path, int orientation, InputStreamWrapper wrapper) {
			this.drawable = drawable;
			this.path = path;
			this.orientation = orientation;
			this.wrapper = wrapper;
		}

		public Drawable getDrawable() {
			return drawable;
		}

		public String getPath() {
			return path;
		}

		public int getOrientation() {
			return orientation;
		}
	}
}
