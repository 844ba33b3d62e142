package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.IntentMatcher;
import ru.pelraro.share.NewMailParameters;

/**
 * Turns the file named by a shared intent's data URI into attachments of the new mail. A handler
 * takes the intents it accepts; the entries it makes are added to the attachments of the builder.
 */
public abstract class AttachHandler implements IntentMatcher {

    /**
     * Receives the attachments a handler made.
     */
    public interface Listener {
        void addEntries(ArrayList<MailAttacheEntry> entries);
    }

    protected final Context context;
    protected final Listener listener;
    private Intent mIntent;

    protected AttachHandler(NewMailParameters.Builder builder, Context context) {
        this.context = context;
        this.listener = new BuilderListener(builder);
    }

    abstract boolean acceptsIntent(Intent intent);

    abstract void processIntent();

    protected Intent getIntent() {
        return mIntent;
    }

    /**
     * Handles the intent when this handler accepts it.
     */
    @Override
    public boolean matches(Intent intent) {
        if (!acceptsIntent(intent)) {
            return false;
        }
        mIntent = intent;
        processIntent();
        return true;
    }

    /**
     * Appends the entries to the attachments of the builder, in the order they come.
     */
    private static final class BuilderListener implements Listener {
        private final NewMailParameters.Builder mBuilder;

        BuilderListener(NewMailParameters.Builder builder) {
            mBuilder = builder;
        }

        @Override
        public void addEntries(ArrayList<MailAttacheEntry> entries) {
            // the parameters built hold the builder's own attachment list
            mBuilder.build().getAttachments().addAll(entries);
        }
    }
}
