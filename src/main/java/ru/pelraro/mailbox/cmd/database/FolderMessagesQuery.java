/*
 * Mail merger bound to one folder: its base WHERE clause matches only message rows whose mFolder
 * column equals the folder id given at construction.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

class FolderMessagesQuery extends AbstractMailsMerger {

    private long folderId;

    /**
     * folderId is unboxed into a long here, so passing null throws NullPointerException.
     */
    public FolderMessagesQuery(Dao<MailMessage, Integer> dao, Dao<MailMessageContent, Integer> contentDao, Dao<MailThreadRepresentation, Integer> mtrDao, Dao<MailThread, Integer> threadDao, String accountName, Long folderId) {
        super(dao, contentDao, mtrDao, threadDao, accountName);
        this.folderId = folderId;
    }

    @Override
    Where<MailMessage, Integer> getBaseWhere() throws SQLException {
        Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.eq("mFolder", folderId);
        return where;
    }
}
