/*
 * Backs a checkable contact chooser list in which each row shows a contact's selection state,
 * display name and connect data. Selection is stored on the Contact objects themselves.
 * setContacts installs a list and selects every entry, the select helpers flip the flags and
 * notify the view, and getSelectedContacts reads the flags back in list order.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

public class ContactsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Never null: it starts empty and setContacts maps null to the empty list, so the count and
	 * the loops need no null checks.
	 */
	private List<Contact> contacts = Collections.emptyList();

	public ContactsAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	public Contact getContact(int i) {
		return contacts.get(i);
	}

	@Override
	public Object getItem(int i) {
		return getContact(i);
	}

	@Override
	public long getItemId(int i) {
		// Row ids come from the contacts' own ids, not from their positions.
		return getContact(i).getId();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final ContactViewHolder contactViewHolder;
		final View result;
		// A recycled row carries its holder in the view tag, so the findViewById lookups run only
		// once per inflated row.
		if (view == null) {
			result = inflater.inflate(R.layout.reg_share_chooser_item, viewGroup, false);
			contactViewHolder = new ContactViewHolder(result);
			result.setTag(contactViewHolder);
		} else {
			result = view;
			contactViewHolder = ((ContactViewHolder) result.getTag());
		}
		Contact contact = getContact(i);
		contactViewHolder.checkBox.setChecked(contact.isSelected());
		contactViewHolder.nameView.setText(contact.getDisplayName());
		contactViewHolder.dataView.setText(contact.getConnectData());
		return result;
	}

	public void setContacts(List<Contact> contacts) {
		// The caller's list is kept by reference, not copied, and each new list starts fully
		// selected.
		this.contacts = contacts == null ? Collections.<Contact>emptyList() : contacts;
		selectAll(true);
		notifyDataSetChanged();
	}

	public void clearContacts() {
		contacts = Collections.emptyList();
		// Invalidated rather than changed, because the data set is now empty.
		notifyDataSetInvalidated();
	}

	public void selectAll(boolean isSelected) {
		for (Contact contact : contacts) {
			contact.setSelected(isSelected);
		}
		notifyDataSetChanged();
	}

	public void toggleSelectAll() {
		selectAll(!areAllSelected());
	}

	public List<Contact> getSelectedContacts() {
		final List<Contact> contacts = new ArrayList<>();
		for (Contact contact : this.contacts) {
			if(contact.isSelected()){
				contacts.add(contact);
			}
		}
		return contacts;
	}

	private boolean areAllSelected() {
		// An empty list counts as not all selected. With 3 contacts and 2 checked the result is
		// false, so toggleSelectAll selects all three.
		return getSelectedContacts().size() == getCount() && getCount() > 0;
	}

	private static class ContactViewHolder{
		private CheckBox checkBox;
		private TextView nameView;
		private TextView dataView;

		private ContactViewHolder(View root) {
			checkBox = (CheckBox) root.findViewById(R.id.checkbox);
			nameView = (TextView) root.findViewById(R.id.name);
			dataView = (TextView) root.findViewById(R.id.data);
		}
	}
}
