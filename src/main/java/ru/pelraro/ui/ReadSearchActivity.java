/*
 * Reads mail from search results. Headers come from a SearchAccessFragment built from the
 * MailboxSearch in the intent, not from any header, and the two-pane hand-back is skipped when the
 * intent marks a launch from the search screen.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import ru.pelraro.fragments.adapter.EndlessViewPagerAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchAccessFragment;
import ru.pelraro.fragments.mailbox.SuggestionListAdapter;
import ru.pelraro.mailbox.MailboxSearch;

public class ReadSearchActivity extends ReadActivity {

    /**
     * super.setAdapter has already found or created the accessor fragment, so the null header is
     * never used; onRefresh runs only on restore.
     */
    @Override
    protected void setAdapter(EndlessViewPagerAdapter adapter, Bundle savedInstanceState) {
        super.setAdapter(adapter, savedInstanceState);
        if (savedInstanceState != null) {
            getHeaderAccessor(null).onRefresh();
        }
    }

    @Override
    protected boolean getFromSource() {
        return super.getFromSource() && !isFromSearchActivity();
    }

    private boolean isFromSearchActivity() {
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        return extras != null && extras.getBoolean("extra_from_search_activity");
    }

    @Override
    protected SuggestionListAdapter buildMailViewIntent(MailViewFragment.HeaderInfo<?> header) {
        return SearchAccessFragment.newInstance(getSearch());
    }

    public MailboxSearch getSearch() {
        return (MailboxSearch) getIntent().getSerializableExtra("extra_search");
    }

}
