/*
 * Generic base for mail message adapters that adds nothing to EndlessAdapter. It fixes the data
 * source type to AbstractCompositeAdapter and passes the context, source and headers listener
 * straight through.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.fragments.mailbox.HeadersListener;

public abstract class AbstractMailMessagesAdapter<T extends BaseMailMessagesAdapter<?, ?>>
        extends EndlessAdapter<AbstractCompositeAdapter<?>> {

    public AbstractMailMessagesAdapter(Context context,
                                       AbstractCompositeAdapter<?> dataSource,
                                       HeadersListener headersListener) {
        super(context, dataSource, headersListener);
    }
}
