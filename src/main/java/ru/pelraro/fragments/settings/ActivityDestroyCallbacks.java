/*
 * Lets a component register and unregister PreferenceManager activity-destroy listeners.
 */
package ru.pelraro.fragments.settings;

import android.preference.PreferenceManager;

public interface ActivityDestroyCallbacks {

    void removeDestroyListener(PreferenceManager.OnActivityDestroyListener listener);

    void addDestroyListener(PreferenceManager.OnActivityDestroyListener listener);
}
