/*
 * Stores the downloaded content of one mail message with its attachments and then logs analytics
 * about what was stored. doInsert marks the matching MailMessage as having content and fills its
 * snippet, inserts or updates the MailMessageContent row, then inserts or updates each Attach,
 * AttachLink and AttachCloud under the content's row id, and adds up the changed-row counts for
 * the response. It then reads the stored content back, compares attachment counts and part ids
 * with the input, and sends the differences as an event. The mailMessage field is set by
 * updateMessage and read by currentFolderId, so updateMessage has to run before any
 * content-updated event is sent.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.RawId;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "InsertMailContentCommand")
public class InsertMailContentCommand extends AbstractDaoCommand<InsertMailContentCommand.MailContentParams, MailMessage, Integer> {

    /**
     * Message row found by updateMessage; it stays null before that call or when no row matched,
     * and currentFolderId then reports -1.
     */
    private MailMessage mailMessage;

    public InsertMailContentCommand(Context context, MailContentParams contentParams) {
        super(context, MailMessage.class, contentParams);
    }

    @Analytics
    private AsyncDbHandler.CommonResponse<MailMessage, Integer> doInsert() throws SQLException {
        // Sum of the rows changed by all writes below; for example one message, one content row
        // and two attaches give 4 when each write changes one row.
        int changedLinesCount = 0;
        final String messageId = getParams().content.getId();
        final String account = getParams().content.getAccount();
        // The message is updated first so that the mailMessage field is already set when
        // insertOrUpdate may log a content-updated event that needs its folder id.
        changedLinesCount += updateMessage(messageId, account);
        changedLinesCount += updateMessageContent(messageId, account);
        // Attachments are keyed by the content's row id, which is read after updateMessageContent
        // has created the row or, on update, copied the stored id onto the content with
        // setGeneratedId.
        changedLinesCount += insertAttaches(getParams().content.getRowId());
        changedLinesCount += insertAttachLinks(getParams().content.getRowId());
        changedLinesCount += insertAttachClouds(getParams().content.getRowId());

        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new AsyncDbHandler.CommonResponse<>(changedLinesCount);
        final Context context = getContext();

        // buildAnalyticsParams reads the content back and throws IllegalStateException when zero
        // rows or several rows match, and that exception leaves request uncaught.
        Map<String, String> params = new LinkedHashMap<>();
        params.putAll(buildAnalyticsParams());
        // Whenever the context is not a NullContextWrapper the event is sent, including when every
        // comparison matched and the map is empty.
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Attaches_Count_Error", params);
        }

        return response;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> daoDelegate) throws SQLException {
        return doInsert();
    }

    /**
     * Counts distinct part ids, so attaches with part ids a, a and b give 2; all attaches without
     * a part id count as one entry.
     */
    private int countUniquePartIds(MailMessageContent mailMessageContent) {
        Set<String> partIdsSet = new HashSet<>();
        for (Attach attach : mailMessageContent.getAttachList()) {
            partIdsSet.add(attach.getPartId());
        }
        return partIdsSet.size();
    }

    private Map<String, String> buildAnalyticsParams() throws SQLException {
        Map<String, String> params = new HashMap<>();
        // The expected counts come from the input content; loadContent then reads what the
        // database holds for the same message id and account.
        int attachesSizeBeforeInsert = getParams().content.getAttachList().size();
        int attachLinksSizeBeforeInsert = getParams().content.getAttachLinksList().size();
        int attachCloudSizeBeforeInsert = getParams().content.getAttachmentsCloud().size();
        MailMessageContent content = loadContent();

        // A difference in any one of the three counts adds all eight row id and count entries
        // together, for example 3 attaches sent but only 2 read back.
        if ((attachesSizeBeforeInsert != content.getAttachList().size())
                || (attachCloudSizeBeforeInsert != content.getAttachmentsCloud().size())
                || (attachLinksSizeBeforeInsert != content.getAttachLinksList().size())) {
            params.put("Row_Id_After_Insert", String.valueOf(getParams().content.getRowId()));
            params.put("Row_Id_After_Select", String.valueOf(content.getRowId()));
            params.put("Attaches_Count_Before_Insert", String.valueOf(attachesSizeBeforeInsert));
            params.put("Attaches_Count_After_Select", String.valueOf(content.getAttachList().size()));
            params.put("Attaches_Link_Count_Before_Insert", String.valueOf(attachLinksSizeBeforeInsert));
            params.put("Attaches_Link_Count_After_Select", String.valueOf(content.getAttachLinksList().size()));
            params.put("Attaches_Cloud_Count_Before_Insert", String.valueOf(attachCloudSizeBeforeInsert));
            params.put("Attaches_Cloud_Count_After_Select", String.valueOf(content.getAttachmentsCloud().size()));
        }

        int partIdsBeforeInsert = countUniquePartIds(getParams().content);
        // Part id details are added only when the attaches contain duplicate part ids, meaning
        // fewer unique part ids than attaches.
        if (partIdsBeforeInsert != getParams().content.getAttachList().size()) {
            params.put("Part_Ids_Info_Before_Insert", formatPartIds(getParams().content, partIdsBeforeInsert));
        }

        int partIdsAfterInsert = countUniquePartIds(content);
        if (partIdsAfterInsert != content.getAttachList().size()) {
            params.put("Part_Ids_After_Insert", formatPartIds(content, partIdsAfterInsert));
        }
        return params;
    }

    /**
     * Builds text such as "attaches size = 3 partIds size = 2" from the content's attach count and
     * the unique part id count.
     */
    private String formatPartIds(MailMessageContent content, int partIds) {
        final StringBuilder str = new StringBuilder();
        str.append("attaches size = ").append(content.getAttachList().size());
        str.append(" partIds size = ").append(partIds);
        return str.toString();
    }

    private MailMessageContent loadContent() throws SQLException {
        final Dao<MailMessageContent, Integer> dao = getDao(MailMessageContent.class);
        final QueryBuilder<MailMessageContent, Integer> queryBuilder = dao.queryBuilder();
        // Only the three attachment collection columns are selected; the match uses the message id
        // and the content's own account.
        queryBuilder.selectColumns("attachments", "attach_cloud", "attachlinks").where().eq("_id", getParams().content.getId()).and().eq("account", currentAccount());
        final List<MailMessageContent> eqItems = queryBuilder.query();
        // Exactly one stored row is required: more than one row or no row throws
        // IllegalStateException.
        if (eqItems.size() > 1) {
            throw new IllegalStateException("more than one MailMessageContent with equals _ID = " + getParams().content.getId());
        }

        if (eqItems.size() == 0) {
            throw new IllegalStateException("MailMessageContent don't inserted with _ID = " + getParams().content.getId());
        }

        return eqItems.get(0);
    }

    private int updateMessage(String messageId, String account) throws SQLException {
        int result = 0;
        final Dao<MailMessage, Integer> dao = getDao(MailMessage.class);
        final QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("_id", messageId).and().eq("account", account);
        // The found message is kept in the field so that currentFolderId can report its folder
        // later.
        mailMessage = dao.queryForFirst(queryBuilder.prepare());
        if (mailMessage != null) {
            mailMessage.setHasContent(true);
            // The snippet is filled before the update so that it is saved in the same write as the
            // hasContent flag.
            new SnippetFiller(dao, getParams().content).fillSnippet(mailMessage);
            // The cast requires the MailMessage DAO to be an UpdatableObjectsDao, or a
            // ClassCastException is thrown; when no message matched the result stays 0 and the
            // content is still stored.
            result = ((UpdatableObjectsDao<MailMessage, Integer>) dao).updateIgnoreCache(mailMessage);
        }

        return result;
    }

    private int updateMessageContent(String id, String account) throws SQLException {
        final MailMessageContent entity = getParams().content;
        final Dao<MailMessageContent, Integer> dao = getDao(MailMessageContent.class);
        final QueryBuilder<MailMessageContent, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("_id", id).and().eq("account", account);
        // Only _id is fetched because insertOrUpdate needs the row only to choose between create
        // and update and to take its id.
        queryBuilder.selectColumns("_id");
        return insertOrUpdate(dao, entity, queryBuilder);
    }

    private int insertAttaches(int contentId) throws SQLException {
        int changedLinesCount = 0;
        for (Attach attach : getParams().content.getAttachList()) {
            changedLinesCount += insertAttach(contentId, attach);
        }
        return changedLinesCount;
    }

    private int insertAttachClouds(int contentId) throws SQLException {
        int changedLinesCount = 0;
        for (AttachCloud attach : getParams().content.getAttachmentsCloud()) {
            changedLinesCount += insertAttachCloud(contentId, attach);
        }
        return changedLinesCount;
    }

    private int insertAttachLinks(int contentId) throws SQLException {
        int changedLinesCount = 0;
        for (AttachLink attach : getParams().content.getAttachLinksList()) {
            changedLinesCount += insertAttachLink(contentId, attach);
        }
        return changedLinesCount;
    }

    private int insertAttach(int contentId, Attach attach) throws SQLException {
        final Dao<Attach, Integer> dao = getDao(Attach.class);
        final QueryBuilder<Attach, Integer> queryBuilder = dao.queryBuilder();
        // An Attach is matched by its own id within this content, whereas AttachLink and
        // AttachCloud below are matched by download link within the content, so a repeated link
        // updates the stored row instead of adding another.
        queryBuilder.where().eq("_id", attach.getId())
                .and().eq("mMessageContent_id", contentId);
        return insertOrUpdate(dao, attach, queryBuilder);
    }

    private int insertAttachLink(int contentId, AttachLink attach) throws SQLException {
        final Dao<AttachLink, Integer> dao = getDao(AttachLink.class);
        final QueryBuilder<AttachLink, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("messageContent_id", contentId)
                .and().eq("download_link", attach.getDownloadLink());
        return insertOrUpdate(dao, attach, queryBuilder);
    }

    private int insertAttachCloud(int contentId, AttachCloud attachCloud) throws SQLException {
        final Dao<AttachCloud, Integer> dao = getDao(AttachCloud.class);
        final QueryBuilder<AttachCloud, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("messageContent", contentId)
                .and().eq("download_link", attachCloud.getDownloadLink());
        return insertOrUpdate(dao, attachCloud, queryBuilder);
    }


    /**
     * Generic upsert: fetches the first row that queryBuilder matches and creates the entity when
     * there is none; otherwise it copies the stored row's id onto the entity and updates it,
     * returning the DAO's changed-row count.
     */
    private <T extends RawId<ID>, ID> int insertOrUpdate(Dao<T, ID> dao, T entity, QueryBuilder<T, ID> queryBuilder) throws SQLException {
        final T foundEntity = dao.queryForFirst(queryBuilder.prepare());
        int changedLinesCount;
        if (foundEntity == null) {
            changedLinesCount = dao.create(entity);
        } else {
            // A content-updated analytics event is sent when this DAO has the same class as the
            // MailMessageContent DAO.
            if (dao.getClass() == getDao(MailMessageContent.class).getClass()) {
                sendContentUpdatedEvent();
            }
            // Copying the id makes update write over the row that was found rather than a row
            // chosen by whatever id the entity held before.
            entity.setGeneratedId(dao.extractId(foundEntity));
            changedLinesCount = dao.update(entity);
        }
        return changedLinesCount;
    }

    @Analytics
    private void sendContentUpdatedEvent() {
        final Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("ACCOUNT", String.valueOf(currentAccount()));
        params.put("FOLDER_ID", String.valueOf(currentFolderId()));
        params.put("MESSAGE_ID", String.valueOf(currentMessageId()));

        // Analytics logging is skipped when the context is a NullContextWrapper.
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Message_content_updated_Event", params);
        }
    }

    private String currentAccount() {
        return getParams().content.getAccount();
    }

    private long currentFolderId() {
        // Returns -1 when updateMessage found no message, or before it has run.
        return (mailMessage == null) ? -1 : mailMessage.getFolderId();
    }

    private String currentMessageId() {
        return getParams().content.getId();
    }

    /**
     * equals and hashCode use only the wrapped content, so two params holding equal content
     * compare equal.
     */
    public static class MailContentParams {

        private final MailMessageContent content;

        public MailContentParams(MailMessageContent mailMessageContent) {
            content = mailMessageContent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MailContentParams params = (MailContentParams) o;

            return content.equals(params.content);
        }

        @Override
        public int hashCode() {
            return content.hashCode();
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mailMessageContent=" + content +
                    '}';
        }
    }
}
