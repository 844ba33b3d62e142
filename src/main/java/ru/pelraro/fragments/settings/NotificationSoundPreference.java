/*
 * Lists the available notification sounds and adds "choose from device" to the list dialog. Entry
 * values and labels are rebuilt from the current Sound on every setValue, adding one extra entry
 * for a user file when the sound is FILE. The dialog's positive button opens the host
 * PushSettingsActivity's file picker. getValue falls back to the default sound when the chosen
 * file can no longer be read, and the summary always comes from PushSettingsActivity.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.settings.PushSettingsActivity.Sound;
import ru.pelraro.uikit.dialog.CustomDialog;

public class NotificationSoundPreference extends ListPreferenceWithValueSummary {

    public NotificationSoundPreference(Context context) {
        this(context, null);
    }

    public NotificationSoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // Saved dialog state is discarded, so a restored dialog reopens without its earlier
        // contents.
        super.showDialog(null);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Entries are rebuilt after every value change, so the extra FILE entry appears or
        // disappears with the value.
        Sound sound = Sound.valueOf(value);
        updateEntries(sound);
    }

    /**
     * Labels and values are built from the same arrays in the same order, so label i always names
     * value i.
     */
    public void updateEntries(Sound sound) {
        setEntryValues(buildEntryValues(sound));
        setEntries(buildEntryLabels(sound));
    }

    @Override
    protected void prepareDialog(CustomDialog.DialogBuilder builder) {
        super.prepareDialog(builder);
        // Replaces the positive button with one that opens the file picker instead of confirming a
        // choice.
        builder.setPositiveButton(R.string.choose_from_device, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFilePicker();
            }
        });
    }

    private void openFilePicker() {
        ((PushSettingsActivity) getContext()).openSoundFilePicker();
    }

    public CharSequence[] buildEntryLabels(Sound sound) {
        String[] names = getContext().getResources().getStringArray(R.array.entryvalues_sounds_name);
        List<CharSequence> nameList = new ArrayList<>(Arrays.asList(names));

        if (sound == Sound.FILE) {
            // Label for the extra entry is the stored sound file's name, paired with the
            // Sound.FILE value added in buildEntryValues.
            nameList.add(PushSettingsActivity.getSoundFile(getContext()).getName());
        }

        return nameList.toArray(new CharSequence[nameList.size()]);
    }

    public String[] buildEntryValues(Sound sound) {
        String[] paths = getContext().getResources().getStringArray(R.array.entryvalues_sounds_path);
        List<String> pathList = new ArrayList<>(Arrays.asList(paths));

        if (sound == Sound.FILE) {
            pathList.add(Sound.FILE.toString());
        }

        return pathList.toArray(new String[pathList.size()]);
    }

    /**
     * Taken from the sound PushSettingsActivity reports as current rather than from this
     * preference's entries.
     */
    @Override
    public CharSequence getSummary() {
        Sound sound = PushSettingsActivity.getCurrentSound(getContext());
        return sound.getSummary(getContext());
    }

    @Override
    public String getValue() {
        String value = super.getValue();
        Sound sound = Sound.valueOf(value);

        // An unreadable file resets the stored value to the default sound; after that setValue the
        // check no longer matches, so the toast is shown once per lost file.
        if (sound == Sound.FILE && !PushSettingsActivity.isSoundFileReadable(getContext())) {
            Toast.makeText(getContext(), R.string.push_sound_file_not_found, Toast.LENGTH_SHORT).show();
            value = PushSettingsActivity.getDefaultSound(getContext()).toString();
            setValue(value);
        }

        return value;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // Keeps long file names to one line, ending in an ellipsis.
        summary.setSingleLine();
        summary.setEllipsize(TextUtils.TruncateAt.END);
    }
}
