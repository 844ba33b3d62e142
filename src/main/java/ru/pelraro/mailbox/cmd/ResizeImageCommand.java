/*
 * Draws a source bitmap through a transformation matrix onto a square ARGB_8888 canvas of the
 * requested size. The result is saved compressed through ImageResizeUtils. The saved path is
 * returned in an OK status, or an ERROR status is returned on an I/O failure.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ResizeImageCommand extends BaseCommand<ResizeImageCommand.ResizeParams, CommandStatus<?>> {

	private Context context;

	@Override
	protected CommandStatus<?> onExecute() {
		return resizeImage();
	}

	public ResizeImageCommand(Context context, ResizeParams params) {
		super(params);
		this.context = context;
	}

	protected CommandStatus<?> resizeImage() {
		// Parts of the source that the matrix places outside the size-by-size square are clipped,
		// and areas it leaves uncovered stay transparent.
		Bitmap bitmap = Bitmap.createBitmap(getParams().size, getParams().size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(getParams().bitmap, getParams().matrix, new Paint());
		CommandStatus<ResizeResult> result;
		try {
			String path = ImageResizeUtils.saveCompressedBitmap(bitmap, context, getParams().size, 0, 1);
			// Recycled after the save, since from here on only the written file is needed.
			bitmap.recycle();
			result = new CommandStatus.OK<ResizeResult>(new ResizeResult(path));
		} catch (IOException e) {
			e.printStackTrace();
			result = new CommandStatus.ERROR<ResizeResult>();
		}
		return result;
	}

	public static class ResizeResult {
		private final String path;

		public ResizeResult(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}

	public static class ResizeParams {
		private final Bitmap bitmap;
		private final Matrix matrix;
		private final int size;

		public ResizeParams(Bitmap bitmap, Matrix matrix, int size) {
			this.bitmap = bitmap;
			this.matrix = matrix;
			this.size = size;
		}
	}
}
