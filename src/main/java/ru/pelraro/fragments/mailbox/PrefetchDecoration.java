/*
 * An item decoration used as a draw hook: on the first draw that finds visible mail ids in the
 * list, it asks the data manager to prefetch those mails' contents, once per instance.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class PrefetchDecoration extends RecyclerView.ItemDecoration {

    private MailsAbstractFragment.VisibleMailIdCollector headerHelper;
    private CommonDataManager dataManager;
    private boolean prefetched;

    public PrefetchDecoration(CommonDataManager dataManager) {
        this.dataManager = dataManager;
        headerHelper = new MailsAbstractFragment.VisibleMailIdCollector();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // The flag is set only after a non-empty batch, so draws that see no visible ids keep
        // trying on later frames.
        if (!prefetched) {
            List<String> ids = headerHelper.collectVisibleIds(parent);
            if (!ids.isEmpty()) {
                dataManager.prefetchMailContents(ids);
                prefetched = true;
            }
        }
    }
}
