/*
 * Defines a filterable list adapter whose suggestions can leave out chosen email addresses.
 */
package ru.pelraro.mailbox.addressbook;

import android.widget.Filterable;
import android.widget.ListAdapter;

public interface SuggestionAdapter extends Filterable, ListAdapter {

    public void addExcludedEmail(String email);

    public void removeExcludedEmail(String email);

    public void notifyDataSetChanged();

}
