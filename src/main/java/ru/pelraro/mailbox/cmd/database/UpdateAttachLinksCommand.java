/*
 * Writes fresh attachment link data onto the links already stored with a message's content. Each
 * incoming link is compared, in order, against the content's links that have not been matched yet.
 * The first existing link judged the same receives the incoming data through updateAttachLink and
 * is saved with a DAO update. The result holds the matched existing links and the summed update
 * counts. An incoming link with no match is skipped, and an existing link can be matched only
 * once.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateAttachLinksCommand", logLevel = Level.D)
public class UpdateAttachLinksCommand extends AbstractDaoCommand<UpdateAttachLinksCommand.Params, AttachLink, Integer> {

    public UpdateAttachLinksCommand(Context context, Params params) {
        super(context, AttachLink.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachLink, Integer> request(Dao<AttachLink, Integer> attachLinkIntegerDao) throws SQLException {
        // The third response argument is null; the updated links and the row count are the
        // payload.
        Result2 result = updateLinks(attachLinkIntegerDao);
        return new AsyncDbHandler.CommonResponse<>(result.links, result.count, null);
    }

    private int updateLink(Dao<AttachLink, Integer> attachLinkIntegerDao, AttachLink link) throws SQLException {
        return attachLinkIntegerDao.update(link);
    }

    private Result2 updateLinks(Dao<AttachLink, Integer> attachLinkIntegerDao) throws SQLException {
        List<AttachLink> result = new ArrayList<>();
        int count = 0;
        // A copy of the list is used, so removing matched links here leaves the content's own list
        // unchanged.
        List<AttachLink> availablePendingLinks = new ArrayList<>(getParams().content.getAttachLinksList());
        for (AttachLink linkToUpdate : getParams().links) {
            for (AttachLink link : availablePendingLinks) {
                // The incoming link's data is copied onto the stored object, which keeps its
                // identity, so the update targets the existing row.
                if (isSameAttachment(linkToUpdate, link)) {
                    link.updateAttachLink(linkToUpdate);
                    count += updateLink(attachLinkIntegerDao, link);
                    result.add(link);
                    // The break right after the removal stops the loop before its iterator is used
                    // again on the changed list.
                    availablePendingLinks.remove(link);
                    break;
                }
            }
        }
        return new Result2(result, count);
    }

    /**
     * If both links have a file id, only the file ids decide. Otherwise the full names must be
     * equal and the sizes must round up to the same number of KiB. For example, 1500 and 2047
     * bytes both give 2 and match, while 2049 bytes gives 3.
     */
    boolean isSameAttachment(AttachLink newLink, AttachLink oldLink) {
        if(newLink.getFileId() != null && oldLink.getFileId() != null) {
            return newLink.getFileId().equals(oldLink.getFileId());
        }

        return newLink.getFullName().equals(oldLink.getFullName())
                && Math.ceil(newLink.getFileSizeInBytes() / 1024f) == Math.ceil(oldLink.getFileSizeInBytes() / 1024f);
    }

    /**
     * Pairs the message content whose stored links are searched with the incoming links that carry
     * the new data.
     */
    public static class Params {

        private final MailMessageContent content;
        private final List<AttachLink> links;

        public Params(MailMessageContent content, List<AttachLink> links) {
            this.content = content;
            this.links = links;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            return !(content != null ? !content.equals(params.content) : params.content != null)
                    && !(links != null ? !links.equals(params.links) : params.links != null);

        }

        @Override
        public int hashCode() {
            int result = content.hashCode();
            result = 31 * result + links.hashCode();
            return result;
        }
    }

    /**
     * Private holder so updateLinks can return both the updated links and their total row count.
     */
    private static class Result2 {
        private final List<AttachLink> links;
        private final int count;

        public Result2(List<AttachLink> links, int count) {
            this.links = links;
            this.count = count;
        }
    }
}
