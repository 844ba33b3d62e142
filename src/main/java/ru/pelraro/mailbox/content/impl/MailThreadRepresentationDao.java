package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The DAO of thread representations; like every updatable DAO it reports representations changed
 * in place (read, flagged, moved) to its object cache, so the thread lists hear of them.
 */
public class MailThreadRepresentationDao extends UpdatableObjectsDao<MailThreadRepresentation, Integer> {

    public MailThreadRepresentationDao(ConnectionSource connectionSource, Class<MailThreadRepresentation> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }
}
