package ru.pelraro.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmail.google.mail.app.R;
import ru.pelraro.filemanager.models.MediaTypeResolver;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.PushSettingsActivity;

/**
 * The rules the screens rest on that live in the resources: the intent actions the code sends
 * reach a screen, the defaults of the settings screens are values the code can read back, and the
 * file type lists match the dotted extensions the resolver is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void intentActionsOfTheCodeOpenAScreen() {
        int[] actions = {R.string.action_new_mail, R.string.action_reply, R.string.action_forward,
                R.string.action_redirect, R.string.action_draft, R.string.action_feedback,
                R.string.action_add_filter, R.string.action_edit_filter, R.string.action_view_thread,
                R.string.action_read_ordinal_message, R.string.action_read_search_message,
                R.string.action_read_thread_message, R.string.action_read_first_thread_message,
                R.string.action_show_push_message, R.string.action_show_push_message_in_folder,
                R.string.action_show_push_thread_message, R.string.mailcab_confirm_activity_action};
        for (int action : actions) {
            Intent intent = new Intent(mContext.getString(action)).addCategory(Intent.CATEGORY_DEFAULT)
                    .setPackage(mContext.getPackageName());
            assertFalse(intent.getAction(), mContext.getPackageManager().queryIntentActivities(intent, 0).isEmpty());
        }
    }

    @Test
    public void settingsDefaultsAreValuesTheCodeReads() {
        PreferenceManager.setDefaultValues(mContext, R.xml.preference, true);
        PreferenceManager.setDefaultValues(mContext, R.xml.push_preference, true);
        assertEquals(BaseSettingsActivity.PrefetchAttach.WIFI, BaseSettingsActivity.getPrefetchAttach(mContext));
        assertEquals(PushSettingsActivity.Sound.NEW_MESSAGE_BELLS, PushSettingsActivity.getCurrentSound(mContext));
        // the sound list stores its values as Sound names, which NotificationSoundPreference parses
        String[] sounds = mContext.getResources().getStringArray(R.array.entryvalues_sounds_path);
        assertEquals(mContext.getResources().getStringArray(R.array.entryvalues_sounds_name).length, sounds.length);
        for (String sound : sounds) {
            PushSettingsActivity.Sound.valueOf(sound);
        }
    }

    @Test
    public void fileTypeListsMatchDottedExtensions() {
        assertTrue(MediaTypeResolver.isDocumentExt(".pdf", mContext));
        assertTrue(MediaTypeResolver.isArchiveExt(".ZIP", mContext));
        assertTrue(MediaTypeResolver.isMusicExt(".mp3", mContext));
        assertFalse(MediaTypeResolver.isArchiveExt("zip", mContext));
    }
}
