/*
 * One selectable push filter: a key, a localized title and a default choice.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;

public interface PushFilter {

    public String getKey();

    public String getTitle(Context context);

    boolean isPreselected();

}
