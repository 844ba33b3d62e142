/*
 * Binds a list of contacts to RecyclerView rows showing avatar, name and email, and passes a row
 * click to a ContactListener together with that contact. It also serves a sticky-header
 * decoration: for any position it builds a letter drawable from the contact's initial and returns
 * that initial's character code as the key. An empty or null display name gives an empty letter
 * and key 0. The list is replaced wholesale through setContacts.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.StickyHeaderDecoration;
import ru.pelraro.fragments.view.TextDrawable;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.ContactListener;
import ru.pelraro.uikit.view.RecyclingImageView;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class ContactAdapter extends RecyclerView.Adapter implements StickyHeaderDecoration.HeaderAdapter {
    /**
     * Starts empty, so a fresh adapter reports zero items until setContacts is called.
     */
    private List<Contact> contacts = new ArrayList<>();
    private final ContactListener clickListener;
    private final AvatarImageLoader imageLoader;
    private final Context context;
    private Drawable divider;

    public ContactAdapter(Activity activity, ContactListener clickListener) {
        this.clickListener = clickListener;
        imageLoader = ((MailApplication) activity.getApplicationContext()).getImageLoader();
        divider = activity.getResources().getDrawable(R.drawable.address_book_divider);
        // The application context is kept rather than the activity, so holding this adapter does
        // not hold the activity.
        context = activity.getApplicationContext();
    }

    /**
     * Keeps the given list object itself and notifies no observers, so the caller must trigger a
     * refresh for the RecyclerView to show the change.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.address_book_list_item, parent, false);
        ContactViewHolder holder = new ContactViewHolder(view);
        // prepareForAvatar runs once per holder, at creation, not on every bind.
        holder.avatarView.prepareForAvatar();
        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ContactViewHolder) holder);
    }

    public void recycleHolder(ContactViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContactViewHolder) holder, position);
    }

    public void bindHolder(ContactViewHolder holder, int position) {
        final Contact contact = contacts.get(position);
        loadAvatar(holder, contact);
        holder.nameView.setText(contact.getDisplayName());
        holder.emailView.setText(contact.getEmail());
        // A new listener is set on each bind and captures the contact found at bind time, so a
        // click reports that contact even if the list was replaced since.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onContactClicked(contact);
            }
        });

    }

    void loadAvatar(ContactViewHolder holder, Contact contact) {
        imageLoader.setAvatar(holder.avatarView, contact.getEmail(), contact.getDisplayName(), context);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public Drawable getHeaderDivider() {
        return divider;
    }

    @Override
    public int getStickyHeaderCount() {
        return 0;
    }

    @Override
    public Drawable findAdapterIndex(int position) {
        // Resources are read and a new drawable is built on every call; nothing is cached.
        final String initial = initialOf(contacts.get(position));
        final int color = context.getResources().getColor(R.color.contrast_primary);
        final int textSize = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_text_size);
        final int width = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_width);
        final int height = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_height);
        return new LetterAvatarDrawable(initial, color, textSize, width, height);
    }

    @Override
    public int getItemIdOffset(int position) {
        String initial = initialOf(contacts.get(position));
        // Example: a display name "zeta" gives the initial "Z", returned as its character code 90;
        // an empty or null name gives 0.
        return initial.length() > 0 ? initial.charAt(0) : 0;
    }

    private String initialOf(Contact contact) {
        // Null and empty names both give an empty string, so callers never index into an empty
        // name. toUpperCase with no argument follows the device's default locale.
        return TextUtils.isEmpty(contact.getDisplayName()) ? "" : contact.getDisplayName().substring(0, 1).toUpperCase();
    }

    private static class LetterAvatarDrawable extends TextDrawable {

        public LetterAvatarDrawable(String text, int color, int textSize, int width, int height) {
            super(text, createPaint(color, textSize));
            // Bounds are fixed here from the letter width and height resources.
            setBounds(0, 0, width, height);
        }

        private static Paint createPaint(int color, int textSize) {
            final Paint circelPaint = new Paint();
            circelPaint.setColor(color);
            circelPaint.setTextSize(textSize);
            circelPaint.setAntiAlias(true);
            circelPaint.setStyle(Paint.Style.FILL);
            // Paint.Align.RIGHT makes the x coordinate passed when drawing the right edge of the
            // letter.
            circelPaint.setTextAlign(Paint.Align.RIGHT);
            return circelPaint;
        }

    }

    /**
     * Holds the three row views; onItemSelected records the position, and deselection does
     * nothing.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder implements SelectionListener {
        private RecyclingImageView avatarView;
        private TextView nameView;
        private TextView emailView;
        private int position;

        public ContactViewHolder(View itemView) {
            super(itemView);
            avatarView = (RecyclingImageView) itemView.findViewById(R.id.contact_avatar);
            nameView = (TextView) itemView.findViewById(R.id.contact_name);
            emailView = (TextView) itemView.findViewById(R.id.contact_email);
        }

        @Override
        public void onItemSelected(int position) {
            this.position = position;
        }

        @Override
        public void onItemDeselected(int position) {
        }
    }

}
