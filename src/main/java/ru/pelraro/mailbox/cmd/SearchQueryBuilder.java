/*
 * Turns a parsed mailbox search into an index query by being walked as its visitor. Free search
 * text is OR-ed across sender, recipient, subject, snippet and body. From, to, subject, flags,
 * folder and dates each add AND conditions to the one shared builder. visitEnd adds the account
 * filter and excludes three fixed folders, so the query is complete only after visitEnd.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.cache.IndexQuery;

import static ru.pelraro.mailbox.content.cache.CacheIndexField.ACCOUNT;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.BODY;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.DATE;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.FOLDER;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.FROM;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.HAS_ATTACH;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.IS_MARKED;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.IS_NEW;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.SNIPPET;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.SUBJECT;
import static ru.pelraro.mailbox.content.cache.CacheIndexField.TO;

public class SearchQueryBuilder implements MailboxSearch.Visitor {

    /**
     * Matches a single whitespace character, so two spaces in a row produce an empty phrase
     * between them.
     */
    private static Pattern spacePattern = Pattern.compile("[\\s]");
    private static Pattern emailPattern = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");

    private final IndexQuery.Builder queryBuilder = new IndexQuery.Builder();
    private final String accountEmail;

    public SearchQueryBuilder(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    @Override
    public void visitSearchText(String searchText) {
        final List<String> terms = splitTerms(searchText);
        for (String term : terms) {
            // Each term may appear in any of the five fields.
            queryBuilder.or(FROM, term).or(TO, term).or(SUBJECT, term).or(SNIPPET, term).or(BODY, term);
        }
    }

    @Override
    public void visitFrom(String from) {
        for (String term : splitTerms(from)) {
            // Every term must match the sender, so a two-word value needs both words there.
            queryBuilder.and(FROM, term);
        }
    }

    @Override
    public void visitTo(String to) {
        for (String term : splitTerms(to)) {
            queryBuilder.and(TO, term);
        }
    }

    @Override
    public void visitSubject(String subject) {
        for (String term : splitTerms(subject)) {
            queryBuilder.and(SUBJECT, term);
        }
    }

    @Override
    public void visitFlagged() {
        queryBuilder.and(IS_MARKED, true);
    }

    @Override
    public void visitUnread() {
        queryBuilder.and(IS_NEW, true);
    }

    @Override
    public void visitWithAttachments() {
        queryBuilder.and(HAS_ATTACH, true);
    }

    @Override
    public void visitFolder(MailBoxFolder folder) {
        queryBuilder.and(FOLDER, folder.getId());
    }

    @Override
    public void visitEnd() {
        queryBuilder.and(ACCOUNT, accountEmail)
                .andNot(FOLDER, 950L)
                .andNot(FOLDER, 500002L)
                .andNot(FOLDER, 500009L);
    }

    public IndexQuery.Builder getQuery() {
        // Returns the live builder itself, not a copy; visits after this call still change it.
        return queryBuilder;
    }

    @Override
    public void visitDateRange(MailboxSearch.SearchBeginDate begin, MailboxSearch.SearchEndDate end) {
        Date endDate = end.getDate();
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        // The end is moved forward one day so the range reaches past the given end day. An end on
        // day D becomes day D+1 at the same time of day, in the default time zone.
        endCal.add(Calendar.DATE, 1);
        queryBuilder.andBetween(DATE, begin.getDate(), endCal.getTime());
    }

    private List<String> splitTerms(String str) {
        List<String> result = new ArrayList<>();
        // Lowercased first, so every term is lowercase; the address pattern itself accepts both
        // cases.
        String[] phrases = spacePattern.split(str.toLowerCase());
        for (int phraseN = 0; phraseN < phrases.length; phraseN++) {
            Matcher matcher = emailPattern.matcher(phrases[phraseN]);
            // A phrase holding an address-like match keeps only the match. Surrounding punctuation
            // such as angle brackets is dropped, and the address is not split further.
            if (matcher.find()) {
                result.add(matcher.group());
            } else {
                // Other phrases go through SearchLocalCommand.prepareSearchText and are split
                // again on whitespace, each piece becoming a term.
                String[] tokens = spacePattern.split(SearchLocalCommand.prepareSearchText(phrases[phraseN]));
                for (int tokenN = 0; tokenN < tokens.length; tokenN++) {
                    result.add(tokens[tokenN]);
                }
            }
        }
        return result;
    }
}
