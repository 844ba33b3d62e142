/*
 * Turns header list events (load started, load error, refresh, clear, retry) into request events
 * posted on a ReceiverFragment queue for one folder, tracking a paging position. Each event
 * carries the factory, the folder id and a count derived from position and page size, which
 * defaults to 60. Position changes only through onLoadError, setPosition and restoreState, and
 * saveState with restoreState keep it across a Bundle round trip.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;

public class MailHeadersLoader<T extends MailItem<?>, ID extends Serializable> implements HeadersListener {

    private final ReceiverFragment requestQueue;
    private final EntityManagerFactory<T, ID> factory;
    private final ID folderId;

    private int position;
    private int pageSize = 60;

    public MailHeadersLoader(ReceiverFragment requestQueue, EntityManagerFactory<T, ID> factory, ID folderId) {
        this.requestQueue = requestQueue;
        this.factory = factory;
        this.folderId = folderId;
    }

    public MailHeadersLoader(ReceiverFragment requestQueue, EntityManagerFactory<T, ID> factory, ID folderId, int pageSize) {
        this(requestQueue, factory, folderId);
        this.pageSize = pageSize;
    }

    protected EntityManagerFactory<T, ID> getFactory() {
        return factory;
    }

    @Override
    public void onLoadStarted() {
        // Asks for headers up to the end of the next page: position 120 with page size 60 requests
        // 180.
        requestQueue.postAccessEvent(
                new UpdateHeadersEvent(requestQueue, getFactory(), folderId, getPosition() + getPageSize()));
    }

    @Override
    public void onLoadError(int count) {
        this.position = count;
        requestQueue.postAccessEvent(
                new GetMoreHeadersEvent(requestQueue, getFactory(), getPosition(),
                        folderId, RequestInitiator.MANUAL, getPageSize()));
    }

    /**
     * Refresh and clear post the same event type from the current position, differing only in the
     * initiator, STANDARD here and MANUAL in onClear.
     */
    @Override
    public void onRefresh() {
        requestQueue.postAccessEvent(
                new RefreshMailHeadersEvent(
                        requestQueue,
                        getFactory(),
                        getPosition(),
                        folderId,
                        RequestInitiator.STANDARD,
                        getPageSize()));
    }

    @Override
    public void onClear() {
        requestQueue.postAccessEvent(
                new RefreshMailHeadersEvent(
                        requestQueue,
                        getFactory(),
                        getPosition(),
                        folderId,
                        RequestInitiator.MANUAL,
                        getPageSize()));
    }

    @Override
    public void onRetry() {
        // Uses the same count as onLoadStarted, position plus page size, wrapped in a check-more
        // event.
        requestQueue.postAccessEvent(
                new CheckMoreEvent(requestQueue, getFactory(), getFolderId(), getPosition()
                        + getPageSize()));
    }

    ReceiverFragment getRequestQueue() {
        return requestQueue;
    }

    ID getFolderId() {
        return folderId;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getPosition() {
        return position;
    }

    int getPageSize() {
        return pageSize;
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt("extra_position", position);
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Bundle.getInt returns 0 for a missing key, so a bundle not written by saveState resets
        // the position to the start.
        position = savedState.getInt("extra_position");
    }

}
