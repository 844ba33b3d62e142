/*
 * Callbacks from contact info: progress shown and hidden, a position query, and selection of an
 * email, phone, link or contact.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

public interface ContactInfoListener {
	void onHideProgress();

	void onShowProgress();

	int getPosition(boolean differ);

	void onEmailSelected(String email);

	void onPhoneSelected(String phone);

	void onLinkSelected(String link);

	void onContactSelected(ContactInfoFragment.ContactInfo contact);
}
