/*
 * Loads a message's stored content for one account, selecting only the requested body columns, and
 * adds a snippet taken from the matching MailMessage row. When the constructor was given preset
 * content, request returns it directly. Otherwise loadContent queries MailMessageContent by _id
 * (the Params value) and account (the Params tag), and attachMessageDetails fills the snippet
 * through SnippetFiller. SQL errors come back inside the response instead of being thrown.
 * Responses go through SelectMailContentCacheController via the CacheControl annotation.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.collections4.list.UnmodifiableList;

import ru.pelraro.mailbox.cmd.SelectMailContentCacheController;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.serverapi.request.CacheControl;

@CacheControl(controller = SelectMailContentCacheController.class)
public class SelectMailContent extends AbstractDaoCommand<SelectMailContent.Params, MailMessageContent, Integer> {

    /**
     * Each constant names the content column it selects, and buildColumns appends these names
     * after the default columns.
     */
    public enum ContentType {
        HTML("let_body_html"),
        FORMATTED_HTML("formatted_html_body"),
        PLAIN_TEXT("let_body_plain");

        private String mColumnName;

        ContentType(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }
    }

    public static class Params extends AccountIdParams<String> {

        private final List<ContentType> contentTypes;

        public Params(String value, String account, ContentType... types) {
            super(value, account);
            // The varargs array is copied and wrapped, so later changes to the caller's array do
            // not reach the params. Order and duplicates are kept, and both take part in equals.
            contentTypes = new UnmodifiableList<ContentType>(new ArrayList<ContentType>(Arrays.asList(types)));
        }

        public List<ContentType> getContentTypes() {
            return contentTypes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return contentTypes != null ? contentTypes.equals(params.contentTypes) : params.contentTypes == null;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (contentTypes != null ? contentTypes.hashCode() : 0);
            return result;
        }
    }

    /**
     * When non-null, request returns it with count 1 and never touches the database.
     */
    private final MailMessageContent presetContent;

    public SelectMailContent(Context context, Params params) {
        this(context, params, null);
    }

    public SelectMailContent(Context context, Params params, MailMessageContent presetContent) {
        super(context, MailMessageContent.class, params);

        this.presetContent = presetContent;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response;
        if (presetContent == null) {
            response = loadContent(dao);
        } else {
            response = new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(presetContent, 1);
        }
        return response;
    }

    /**
     * A missing row gives a response with count 0, and a found row gives the content with count 1.
     * A SQLException from either query becomes an error response.
     */
    private AsyncDbHandler.CommonResponse<MailMessageContent, Integer> loadContent(Dao<MailMessageContent, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response;
        try {
            MailMessageContent content = queryContent(dao);
            if (content == null) {
                response = new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(0);
            } else {
                attachMessageDetails(content);
                response = new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(content, 1);
            }
        } catch (SQLException e) {
            response = new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(e);
        }
        return response;
    }

    /**
     * The snippet is filled only when a MailMessage with the same _id and account exists;
     * otherwise the content is returned without it.
     */
    private void attachMessageDetails(MailMessageContent content) throws SQLException {
        Dao<MailMessage, Integer> daoMessage = getDao(MailMessage.class);
        MailMessage message = queryMessage(daoMessage);
        if (message != null) {
            new SnippetFiller(daoMessage, content).fillSnippet(message);
        }
    }

    private MailMessageContent queryContent(Dao<MailMessageContent, Integer> dao) throws SQLException {
        // Fields whose columns are not in the selected list are not loaded from the row.
        return dao.queryBuilder().selectColumns(buildColumns())
                .where().eq("_id", getParams().getValue())
                .and().eq("account", getParams().getTag()).queryForFirst();
    }

    /**
     * An empty type list selects all three body columns. For example, types (PLAIN_TEXT) give the
     * 27 default columns plus let_body_plain, 28 in all, and a repeated type adds its column
     * twice.
     */
    private String[] buildColumns() {
        List<ContentType> selectTypes = getParams().getContentTypes();
        if (selectTypes.isEmpty()) {
            selectTypes = Arrays.asList(ContentType.values());
        }
        List<String> result = defaultColumns();
        result.addAll(CollectionUtils.collect(selectTypes, new Transformer() {
            @Override
            public Object transform(Object o) {
                return toColumnName((ContentType) o);
            }

            public String toColumnName(ContentType type) {
                return type.getColumnName();
            }
        }));
        return result.toArray(new String[result.size()]);
    }

    private MailMessage queryMessage(Dao<MailMessage, Integer> dao) throws SQLException {
        return dao.queryBuilder().where().eq("_id", getParams().getValue())
                .and().eq("account", getParams().getTag()).queryForFirst();
    }

    /**
     * Builds a fresh mutable list on each call, so buildColumns can append to it without affecting
     * other calls.
     */
    private List<String> defaultColumns() {
        return new ArrayList<String>() {{
            add("id");
            add("_id");
            add("has_images");
            add("account");
            add("has_inline");
            add("attachlinks_duedate");
            add("from");
            add("to");
            add("is_flagged");
            add("is_forwarded");
            add("is_unreaded");
            add("is_replied");
            add("next_id");
            add("prev_id");
            add("from_full");
            add("subject");
            add("reply_to");
            add("reply_all_to");
            add("reply_all_cc");
            add("copy");
            add("date_full");
            add("attachlinks_group_id");
            add("attachments");
            add("attachlinks");
            add("attach_cloud");
            add("can_unsubscribe");
            add("meta");
        }};
    }
}
