package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * The screen a mail view shows in: told how loading the mail went, so it can update its toolbar
 * and reply menu, and asked for the room above the mail header.
 */
public interface ToolbarHost {
    void onMessageLoaded(String mailId);

    void onMailViewResumed();

    void onMessageLoadError(String mailId);

    void onMessageAccessDenied(String mailId);

    void onPrepareMenu();

    int getHeaderTopPadding(boolean addActionBarHeight);

    void showContactInfo(ContactInfoFragment.ContactInfo contactInfo);
}
