/*
 * Callbacks a caller receives when a photo is picked or removed.
 */
package ru.pelraro.fragments.settings;

public interface PhotoListener {
    void onPhotoPicked(String path);

    void onPhotoPickedAt(String timestamps, long messageId);

    void onPhotoRemoved(String avatarKey);
}
