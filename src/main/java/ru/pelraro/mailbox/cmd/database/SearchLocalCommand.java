package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SearchQueryBuilder2;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Searches the stored messages of the account: the search criteria become a query over the
 * messages' search index columns, and one page of matches is returned, newest first. The index
 * columns and the search words are normalized the same way, by {@link #prepareSearchText}.
 */
@ExecutionPool(pool = "DATABASE")
public class SearchLocalCommand extends AbstractDaoCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> {

    /**
     * Anything that can't be part of a word or an address separates words.
     */
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}@._+\\-]+");
    private static final String WORD_EDGES = "._+-";

    public SearchLocalCommand(Context context, LoadMailsParams<MailboxSearch> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        SearchQueryBuilder2 search = getParams().getContainerId().acceptVisitor(new SearchQueryBuilder2(dao));
        search.getWhere().and().eq("account", getParams().getAccount());
        QueryBuilder<MailMessage, Integer> query = search.getQueryBuilder();
        query.orderBy("_id", false);
        if (getParams().getLimit() > 0) {
            query.offset((long) getParams().getOffset()).limit((long) getParams().getLimit());
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(query.query());
    }

    /**
     * Lower-cases the text and keeps its words separated by single spaces: punctuation between
     * words becomes a space, and dots, dashes and the like at the ends of a word are dropped, so
     * that "Hello, World." gives "hello world" while "bob@mail.ru" stays whole. Null gives "".
     */
    public static String prepareSearchText(String text) {
        if (text == null) {
            return "";
        }
        List<String> words = new ArrayList<String>();
        for (String word : SEPARATORS.split(text.toLowerCase(Locale.ROOT))) {
            int start = 0;
            int end = word.length();
            while (start < end && WORD_EDGES.indexOf(word.charAt(start)) >= 0) {
                start++;
            }
            while (end > start && WORD_EDGES.indexOf(word.charAt(end - 1)) >= 0) {
                end--;
            }
            if (start < end) {
                words.add(word.substring(start, end));
            }
        }
        return TextUtils.join(" ", words);
    }

    /**
     * The value stored in a search index column for the given text.
     */
    public static String toSearchIndex(String text) {
        return prepareSearchText(text);
    }

    /**
     * The words of a search phrase, normalized as the index is.
     */
    public static String normalizeQuery(String query) {
        return prepareSearchText(query);
    }
}
