/*
 * Copies a fixed text to the clipboard as a plain-text clip with a label from resources, then
 * shows a short toast. It works as a long-click listener or through copyAndToast with any Context;
 * the two-argument constructor uses the generic copied toast.
 */
package ru.pelraro.fragments.mailbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Toast;

import gmail.google.mail.app.R;

public class ClipboardCopyListener implements View.OnLongClickListener
{

	@StringRes
	private final int labelResId;
	@StringRes
	private final int toastResId;
	private final String text;

	public ClipboardCopyListener(@StringRes int labelResId, String text)
	{
		this(labelResId, text, R.string.copied_to_clipboard_toast);
	}

	public ClipboardCopyListener(@StringRes int labelResId, String text, @StringRes int toastResId)
	{
		this.labelResId = labelResId;
		this.text = text;
		this.toastResId = toastResId;
	}

	@Override
	public boolean onLongClick(View view)
	{
		copyAndToast(view.getContext());
		// Returning true consumes the long click.
		return true;
	}

	public void copyAndToast(Context context)
	{
		copyToClipboard(context);
		showToast(context);
	}

	private void copyToClipboard(Context context)
	{
		// The label is resolved from its resource at copy time, and the single item carries the
		// text with the text/plain MIME type.
		ClipData clip = new ClipData(context.getString(labelResId), new String[]{"text/plain"}, new ClipData.Item(text));
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(clip);
	}

	private void showToast(Context context)
	{
		Toast.makeText(context, toastResId, Toast.LENGTH_SHORT).show();
	}
}
