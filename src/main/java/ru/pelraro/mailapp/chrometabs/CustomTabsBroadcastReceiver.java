/*
 * Receives the broadcasts sent by the share button and the two menu items of the in-app custom
 * tab. The intent's action picks sharing, opening in another app, or copying the link, and the URL
 * comes from the intent's data. After each action a "BrowserScreen_Action" event is logged with an
 * "Action" parameter, except when the context is a NullContextWrapper.
 */
package ru.pelraro.mailapp.chrometabs;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;

public class CustomTabsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Custom Tabs put the current page URL into the data of the intent it sends; without a URL
		// nothing is done.
		String url = intent.getDataString();
		// These action strings must match the ones CustomTabsHelper puts on its PendingIntents. An
		// unknown action is ignored.
		if (url != null && intent.getAction().equals("ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_share")) {
			shareLink(context, url);
		} else if (url != null && intent.getAction().equals("ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_open")) {
			openIn(context, url);
		} else if (url != null && intent.getAction().equals("ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_copy")) {
			copyToClipboard(context, context.getString(R.string.action_copy_link), url);
		}
	}

	@Analytics
	private void shareLink(Context context, String url) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		// A chooser is always shown, so the user picks the target app even when a default is set.
		Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
		// The receiver's context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooserIntent);

		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Action", String.valueOf("Share"));
		// Logging is skipped for a NullContextWrapper context.
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("BrowserScreen_Action", parameters);
		}
	}

	@Analytics
	private void openIn(Context context, String url) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse(url));
		// The chooser is titled with the "open in" string and takes the same new-task flag as
		// sharing.
		Intent chooserIntent = Intent.createChooser(sendIntent, context.getString(R.string.action_open_in));
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooserIntent);

		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Action", String.valueOf("OpenIn"));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("BrowserScreen_Action", parameters);
		}
	}

	@Analytics
	private void copyToClipboard(Context context, String description, String content) {
		// A clip with one plain-text item holding the URL, labelled with the "copy link" string
		// passed in by onReceive.
		ClipData clip = new ClipData(description, new String[]{"text/plain"}, new ClipData.Item(content));
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(clip);
		showCopiedToast(context);

		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Action", String.valueOf("CopyLink"));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("BrowserScreen_Action", parameters);
		}
	}

	private void showCopiedToast(Context context) {
		Toast.makeText(context, R.string.copied_to_clipboard_toast, Toast.LENGTH_SHORT).show();
	}
}
