/*
 * Reads mail from a regular folder: its headers come from a RegularAccessFragment built for the
 * folder id of the header that is current when the fragment is first created.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.RegularAccessFragment;
import ru.pelraro.fragments.mailbox.SuggestionListAdapter;

public class ReadRegularActivity extends ReadActivity {

    @Override
    protected SuggestionListAdapter buildMailViewIntent(MailViewFragment.HeaderInfo<?> header) {
        return RegularAccessFragment.newInstance(header.getFolderId());
    }
}
