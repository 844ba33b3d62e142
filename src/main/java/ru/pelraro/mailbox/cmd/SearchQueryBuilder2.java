/*
 * Turns a MailboxSearch into an ORMLite where clause over MailMessage rows by visiting each search
 * part. Each visit method applies one criterion that pushes clauses onto the shared Where and
 * counts it on success. visitEnd ANDs the counted criteria, or adds raw "0" so an empty search
 * matches no rows. Any SQLException is kept and rethrown by the getters, and visitEnd must run
 * before getWhere or getQueryBuilder for the clause to be complete.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchQueryBuilder2 implements MailboxSearch.Visitor {

    /**
     * Splits on each single whitespace character, not on runs of whitespace.
     */
    private static Pattern whitespacePattern = Pattern.compile("[\\s]");

    private final QueryBuilder<MailMessage, Integer> queryBuilder;
    private final Where<MailMessage, Integer> where;
    /**
     * Only the most recent error is kept; getWhere and getQueryBuilder throw it.
     */
    private SQLException pendingError;
    private int criteriaCount;

    public SearchQueryBuilder2(Dao<MailMessage, Integer> requests) {
        queryBuilder = requests.queryBuilder();
        where = queryBuilder.where();
    }

    @Override
    public void visitSearchText(String phrase) {
        addCriterion(new TextCriterion(phrase));
    }

    @Override
    public void visitFrom(String from) {
        addCriterion(new FieldLikeCriterion("from_full_index", from));
    }

    @Override
    public void visitTo(String to) {
        addCriterion(new FieldLikeCriterion("to_full_index", to));
    }

    @Override
    public void visitSubject(String subject) {
        addCriterion(new FieldLikeCriterion("theme_index", subject));
    }

    @Override
    public void visitFlagged() {
        addCriterion(new FieldEqCriterion("is_flagged", true));
    }

    @Override
    public void visitUnread() {
        addCriterion(new FieldEqCriterion("is_new", true));
    }

    @Override
    public void visitWithAttachments() {
        addCriterion(new FieldEqCriterion("has_attach", true));
    }

    @Override
    public void visitFolder(MailBoxFolder folder) {
        addCriterion(new FieldEqCriterion("mFolder", folder.getId()));
    }

    @Override
    public void visitDateRange(MailboxSearch.SearchBeginDate from, MailboxSearch.SearchEndDate to) {
        addCriterion(new DateRangeCriterion(from, to));
    }

    @Override
    public void visitEnd() {
        // ORMLite's and(n) joins the last n pushed clauses. For example, text plus unread gives
        // (text group) AND is_new = true.
        if (criteriaCount > 0) {
            where.and(criteriaCount);
        } else {
            where.raw("0");
        }
    }

    /**
     * The count rises only when apply completes without an SQLException.
     */
    private void addCriterion(SearchCriterion criterion) {
        try {
            criterion.apply();
            ++criteriaCount;
        } catch (SQLException e) {
            pendingError = e;
        }
    }

    // Each word of the phrase has to occur in the field as a separate word
    private Where<MailMessage, Integer> addLikeCriteria(
            Where<MailMessage, Integer> where, String field, String phrase)
            throws SQLException {
        // For each word, four ORed LIKE patterns accept it as a whole space-separated word. For
        // "bob" they are "% bob %", "% bob", "bob %" and "bob". and(split.length) then requires
        // every word, so "ann bob" needs both.
        final String lowercase = SearchLocalCommand.normalizeQuery(phrase);
        String[] split = whitespacePattern.split(lowercase);
        for (int i = 0; i < split.length; i++) {
            final Where<MailMessage, Integer> item = where.like(field, "% " + split[i] + " %");
            item.or().like(field, "% " + split[i]);
            item.or().like(field, split[i] + " %");
            item.or().like(field, split[i]);
        }
        where.and(split.length);
        return where;
    }

    /**
     * Throws the stored SQLException, if any, before returning the clause.
     */
    public Where<MailMessage, Integer> getWhere() throws SQLException {
        throwPendingError();
        return where;
    }

    public QueryBuilder<MailMessage, Integer> getQueryBuilder() throws SQLException {
        throwPendingError();
        return queryBuilder;
    }

    private void throwPendingError() throws SQLException {
        if (pendingError != null) {
            throw pendingError;
        }
    }

    private interface SearchCriterion {

        void apply() throws SQLException;
    }

    private class TextCriterion implements SearchCriterion {

        private final String text;

        public TextCriterion(String text) {
            this.text = text;
        }

        /**
         * Searches four indexed fields with the same phrase, and or(4) merges their four clauses
         * so the text counts as a single criterion.
         */
        @Override
        public void apply() throws SQLException {
            addLikeCriteria(where, "from_full_index", text);
            addLikeCriteria(where, "to_full_index", text);
            addLikeCriteria(where, "theme_index", text);
            addLikeCriteria(where, "snippet_index", text);
            where.or(4);
        }
    }

    private class FieldEqCriterion implements SearchCriterion {

        private final String field;
        private final Object value;

        private FieldEqCriterion(String field, Object value) {
            this.field = field;
            this.value = value;
        }

        @Override
        public void apply() throws SQLException {
            where.eq(field, value);
        }
    }

    private class DateRangeCriterion implements SearchCriterion {
        private final MailboxSearch.SearchBeginDate beginDate;
        private final MailboxSearch.SearchEndDate endDate;

        public DateRangeCriterion(MailboxSearch.SearchBeginDate beginDate, MailboxSearch.SearchEndDate endDate) {
            this.beginDate = beginDate;
            this.endDate = endDate;
        }

        @Override
        public void apply() throws SQLException {
            where.between("date", beginDate.getDate(), endDate.getLastDateMillisecondTime());
        }
    }

    private class FieldLikeCriterion implements SearchCriterion {

        private final String field;
        private final String value;

        private FieldLikeCriterion(String field, String value) {
            this.field = field;
            this.value = value;
        }

        @Override
        public void apply() throws SQLException {
            addLikeCriteria(where, field, value);
        }
    }
}
