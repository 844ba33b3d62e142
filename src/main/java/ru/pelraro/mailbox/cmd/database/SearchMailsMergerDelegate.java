/*
 * Merge delegate for search results that only ever inserts: each added element is stored as a new
 * message row without content, and changes, deletions and removal counts have no effect. The
 * DbMergerDelegate callbacks cast their Identifier arguments to MailMessage and forward to typed
 * methods, so every element passed in must be a MailMessage. Range queries and element mapping
 * throw UnsupportedOperationException.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SearchMailsMergerDelegate", logLevel = Level.V)
public class SearchMailsMergerDelegate extends DbMergerDelegate {

    public SearchMailsMergerDelegate(Dao dao) {
        super(dao);
    }


    @Override
    protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder qBuilder, Identifier bottomEl, Identifier topEl, List list) throws SQLException {
        return buildRangeQuery(qBuilder, (MailMessage) bottomEl, (MailMessage) topEl, list);
    }

    /**
     * Always false, so hasElement reports no element as already present.
     */
    public boolean canMerge(MailMessage bottomEl) {
        return false;
    }

    public void updateMessage(MailMessage oldMessage, MailMessage newMessage, int pos) {
        // do nothing
    }

    /**
     * Marks the row as having no body yet before creating it. mAdded counts only rows whose create
     * succeeded; a SQLException leaves it unchanged.
     */
    public void insertMessage(MailMessage message, int pos) {
        try {
            message.setHasContent(false);
            getDao().create(message);
            mAdded += 1;
        } catch (SQLException ex) {
        }
    }

    public void mergeMessages(MailMessage newMessage, MailMessage oldMessage) {
        throw new UnsupportedOperationException();
    }

    protected PreparedQuery<MailMessage> buildRangeQuery(QueryBuilder<MailMessage, Integer> qBuilder, MailMessage bottomEl, MailMessage topEl, List<MailMessage> list) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasElement(Identifier el) {
        return canMerge((MailMessage) el);
    }

    /**
     * Nothing is removed from the top; countTop always returns 0.
     */
    @Override
    public int removeTop(Identifier element) {
        return countTop((MailMessage) element);
    }

    public int countTop(MailMessage bottomEl) {
        return 0;
    }

    @Override
    public int removeBottom(Identifier bottomEl) {
        return countBottom((MailMessage) bottomEl);
    }

    public int countBottom(MailMessage bottomEl) {
        return 0;
    }

    @Override
    public void onElementChanged(Identifier oldElement, Identifier newElement, int position) {
        updateMessage((MailMessage) oldElement, (MailMessage) newElement, position);
    }

    /**
     * Deletions are ignored and no row is removed.
     */
    @Override
    public void onElementsDeleted(List deletedElements, int position) {
    }

    @Override
    public void onElementAdded(Identifier inserted, int position) {
        insertMessage((MailMessage) inserted, position);
    }

    /**
     * Always ends in UnsupportedOperationException via mergeMessages, unless a cast fails first.
     */
    @Override
    public void mapFrom(Object oldElement, Object newElement) {
        mergeMessages((MailMessage) oldElement, (MailMessage) newElement);
    }
}
