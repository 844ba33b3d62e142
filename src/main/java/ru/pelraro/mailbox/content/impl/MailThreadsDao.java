package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThread;

/**
 * The DAO of threads; like every updatable DAO it reports threads changed in place to its object
 * cache, so the thread screens hear of new counts and priorities.
 */
public class MailThreadsDao extends UpdatableObjectsDao<MailThread, String> {

    public MailThreadsDao(ConnectionSource connectionSource, Class<MailThread> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
