/*
 * Sets up a cancelable progress dialog with a 0 to 100 scale and an optional cancel button. It
 * overrides formatProgress to turn a byte count into a size text, using two unit labels taken from
 * resources.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;

import java.text.DecimalFormat;

import ru.pelraro.resources.R;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FileSendingProgressDialog")
public class FileSendingProgressDialog extends ProgressDialogHelper {
    private static final Log LOG = Log.getLog(FileSendingProgressDialog.class);
    private String byteUnit;
    private String megaByteUnit;
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("###.##");

    public FileSendingProgressDialog(Context context, String title, String message) {
		this(context, title, message, null);
	}

    public FileSendingProgressDialog(Context context, String title, DialogInterface.OnClickListener cancelCallback) {
        this(context, title, " \n  ", cancelCallback);
    }

	/**
	 * Touching outside does not cancel, and the cancel button is added only when a callback is
	 * given.
	 */
	public FileSendingProgressDialog(Context context, String title, String message, DialogInterface.OnClickListener cancelCallback) {
		super(context, 1);
		setTitle(title);
		setMessageText(message);
        setProgressValue(0);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setMaxValue(100);
		if (cancelCallback != null) {
			setCancelButton(context.getString(android.R.string.cancel), cancelCallback);
		}
        byteUnit = context.getString(R.string.b_file_sending_byte);
        megaByteUnit = context.getString(R.string.m_file_sending_mega_byte);
	}

    @Override
    protected String formatProgress(String message, int progressBytes, int maxBytes) {
        double progressKBytes = progressBytes / 1024.0d;
        if (progressKBytes < 1) {
            return "1 " + byteUnit;
        }
        if (progressKBytes < 1024) {
            return SIZE_FORMAT.format(progressKBytes) + " " + byteUnit;
        }

        return  SIZE_FORMAT.format(progressKBytes / 1024.0d) + " "
                + megaByteUnit;
	}
}
