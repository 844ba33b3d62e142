package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.MailboxSearch;

/**
 * Reader's headers accessor for a mail opened from search results: pages the results of that
 * search.
 */
public class SearchAccessFragment extends SuggestionListAdapter {

    private static final String EXTRA_SEARCH = "extra_search";

    public static SearchAccessFragment newInstance(MailboxSearch search) {
        SearchAccessFragment fragment = new SearchAccessFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SEARCH, search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected HeadersListener createHeadersListener() {
        return new SearchHeadersAccessor(this, (MailboxSearch) getArguments().getSerializable(EXTRA_SEARCH));
    }
}
