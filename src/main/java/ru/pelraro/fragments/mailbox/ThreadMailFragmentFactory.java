package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.ThreadMessagesManagerFactory;

/**
 * Makes the reader's headers accessor for a mail opened from a thread: it pages the messages of
 * that thread.
 */
public final class ThreadMailFragmentFactory {

    private static final String EXTRA_THREAD_ID = "extra_thread_id";

    private ThreadMailFragmentFactory() {
    }

    public static SuggestionListAdapter create(String threadId) {
        ThreadAccessFragment fragment = new ThreadAccessFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_THREAD_ID, threadId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Accessor paging the messages of one thread.
     */
    public static class ThreadAccessFragment extends SuggestionListAdapter {

        @Override
        protected HeadersListener createHeadersListener() {
            return new MailHeadersLoader<>(this, new ThreadMessagesManagerFactory(), getArguments().getString(EXTRA_THREAD_ID));
        }
    }
}
