package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.MessagesManagerFactory;

/**
 * Reader's headers accessor for a mail opened from a folder: pages the headers of that folder.
 */
public class RegularAccessFragment extends SuggestionListAdapter {

    private static final String EXTRA_FOLDER_ID = "extra_folder_id";

    public static RegularAccessFragment newInstance(long folderId) {
        RegularAccessFragment fragment = new RegularAccessFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_FOLDER_ID, folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected HeadersListener createHeadersListener() {
        return new MailHeadersLoader<>(this, new MessagesManagerFactory(), getArguments().getLong(EXTRA_FOLDER_ID));
    }
}
