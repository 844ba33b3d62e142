package ru.pelraro.ui;

import ru.pelraro.filemanager.FileBrowserActivity;

/**
 * The app's file and folder picker, the file manager's browser under the name the app's screens
 * start: "Save as" of an attachment picks a folder with it ("extra_only_folder", result
 * "EXT_FOLDER_FOR_SAVE"), and the notification settings pick a sound file ("extra_file_filter",
 * "EXT_SELECTION_COUNT", result "EXT_FILE_SET"). The browser itself handles these extras.
 */
public class MailFileBrowserActivity extends FileBrowserActivity {
}
