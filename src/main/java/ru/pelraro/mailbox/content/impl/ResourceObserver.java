package ru.pelraro.mailbox.content.impl;

import android.database.DataSetObserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Watches content of the given content types (the MIME types of the content URIs, such as
 * "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message"); onChanged,
 * onInvalidated and onCleanedUp run on the main thread.
 */
public class ResourceObserver extends DataSetObserver {

    private final Set<String> mContentTypes;

    public ResourceObserver(String... contentTypes) {
        mContentTypes = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(contentTypes)));
    }

    public Set<String> getContentTypes() {
        return mContentTypes;
    }

    public boolean isInterestedIn(String contentType) {
        return mContentTypes.contains(contentType);
    }

    /**
     * The data held in memory was dropped (the messages and threads cache was cleared, e.g. on
     * logout); whatever shows it should let it go. Every registered observer is told, whatever
     * its content types.
     */
    public void onCleanedUp() {
    }
}
