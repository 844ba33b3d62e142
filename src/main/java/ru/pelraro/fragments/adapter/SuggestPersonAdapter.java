/*
 * Shows people suggestions as rows with avatar, name and email, read from a list that setPersons
 * can swap out. A null list counts as empty for the count and for item lookup. The avatar is
 * filled by the application's shared image loader from the person's email and name.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.PeopleSuggestion;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class SuggestPersonAdapter extends BaseAdapter {

    private final Context context;
    private List<PeopleSuggestion> persons;

    public SuggestPersonAdapter(Context context, List<PeopleSuggestion> persons) {
        this.context = context;
        this.persons = persons;
    }

    @Override
    public int getCount() {
        return persons != null ? persons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return persons != null ? persons.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the suggestion's hashCode, so equal suggestions share an id.
        return persons.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AvatarImageLoader imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();

        final PeopleSuggestion person = persons.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call, and convertView is not reused.
        View layout = inflater.inflate(R.layout.suggest_person, null);

        TextView name = (TextView) layout.findViewById(R.id.contact_name);
        TextView email = (TextView) layout.findViewById(R.id.contact_email);
        ImageView avatar = (ImageView) layout.findViewById(R.id.contact_avatar);

        imageLoader.setAvatar(avatar, person.getEmail(), person.getName(), context);

        name.setText(person.getName());
        email.setText(person.getEmail());

        // An empty or null name hides the name line, leaving only the email.
        name.setVisibility(TextUtils.isEmpty(person.getName()) ? View.GONE : View.VISIBLE);

        return layout;
    }

    public void setPersons(List<PeopleSuggestion> persons) {
        // Replaces the list by reference and does not call notifyDataSetChanged itself.
        this.persons = persons;
    }
}
