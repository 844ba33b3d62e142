/*
 * Supplies Android's Direct Share chooser with up to eight contact targets, read from the contacts
 * provider in descending priority order. Each target carries the contact's address in an
 * EXTRA_EMAIL bundle, a display name resolved from the name and display_name columns, and an
 * avatar bitmap. Every target opens SharingActivity in this package, whatever target activity was
 * requested. Any failure while reading stops the loop and returns the targets built so far, and
 * the cursor is closed in every case.
 */
package ru.pelraro.share;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

@LogConfig(logTag = "DirectShareChooser", logLevel = Level.W)
@TargetApi(Build.VERSION_CODES.M)
public class DirectShareChooser extends ChooserTargetService {

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
		ComponentName componentName = new ComponentName(getPackageName(), SharingActivity.class.getCanonicalName());
		ArrayList<ChooserTarget> chooserTargets = new ArrayList<>();
		Cursor contacts = null;
		try {
			contacts = getContentResolver().query(Contact.CONTENT_URI, null, null, null, "priority DESC");
			// The loop stops after eight targets, at the last row, or at once when the query
			// returns null.
			for (int i = 0; i < 8 && (contacts != null) && contacts.moveToNext(); i++) {
				final Bundle bundle = new Bundle();
				Cursor cursor = contacts;
				final String email = cursor.getString(cursor.getColumnIndex("email"));
				final String[] emailArray = new String[1];
				emailArray[0] = email;
				bundle.putStringArray(Intent.EXTRA_EMAIL, emailArray);
				Cursor cursor2 = contacts;
				final String contactName = cursor2.getString(cursor2.getColumnIndex("name"));
				Cursor cursor3 = contacts;
				final String name = Contact.getDisplayName(email, contactName, "", cursor3.getString(cursor3.getColumnIndex("display_name")));
				Bitmap avatar = ShowNotificationTask.getAvatar(getApplicationContext(), email, name, false);
				Icon icon = Icon.createWithBitmap(avatar);
				// All targets share the score 1.0, so none is ranked above another by score.
				ChooserTarget chooserTarget = new ChooserTarget(name, icon, 1.0f, componentName, bundle);
				chooserTargets.add(chooserTarget);
			}
		} catch (Throwable ignored) {
			// return whatever targets were collected so far
		} finally {
			if (contacts != null) {
				contacts.close();
			}
		}

		return chooserTargets;
	}
}
