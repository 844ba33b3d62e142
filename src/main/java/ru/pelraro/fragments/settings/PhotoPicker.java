/*
 * Strategy for fetching a photo; Serializable so it fits in saved state.
 */
package ru.pelraro.fragments.settings;

import android.support.v4.app.Fragment;

import java.io.Serializable;

interface PhotoPicker extends Serializable {
    void getPhoto(Fragment fragment, PhotoListener listener);
}
