/*
 * Makes ORMLite DAOs for an entity class: the base creator builds an UpdatableObjectsDao, and the
 * two nested creators return MailThreadsDao and MailThreadRepresentationDao for their entity types
 * instead. Equality and hash depend only on the entity class, so creators for the same class
 * compare equal and can serve as map or set keys.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class BaseDaoCreator<T extends Identifier<ID>, ID extends Comparable<ID>> {

    private final Class<T> mClazz;

    public Class<T> getClazz() {
        return mClazz;
    }

    public BaseDaoCreator(Class<T> clazz) {
        mClazz = clazz;
    }

    /**
     * Each call builds a new DAO; a SQLException from DAO setup passes to the caller.
     */
    public UpdatableObjectsDao<T, ID> createDao(ConnectionSource connectionSource) throws SQLException {
        return new UpdatableObjectsDao<>(connectionSource, mClazz);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseDaoCreator)) return false;

        BaseDaoCreator<?,?> that = (BaseDaoCreator<?,?>) o;

        // Equal when both classes are equal or both are null; because the check uses instanceof, a
        // subclass creator equals a base creator for the same class.
        return !(mClazz != null ? !mClazz.equals(that.mClazz) : that.mClazz != null);

    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null class hashes to 0.
        return mClazz != null ? mClazz.hashCode() : 0;
    }

    public static class MailThreadDaoCreator extends BaseDaoCreator<MailThread, String> {

        public MailThreadDaoCreator(Class<MailThread> clazz) {
            super(clazz);
        }

        @Override
        public UpdatableObjectsDao<MailThread, String> createDao(ConnectionSource connectionSource) throws SQLException {
            return new MailThreadsDao(connectionSource, getClazz());
        }
    }

    public static class MailThreadRepresentationDaoCreator extends BaseDaoCreator<MailThreadRepresentation, Integer> {

        public MailThreadRepresentationDaoCreator(Class<MailThreadRepresentation> clazz) {
            super(clazz);
        }

        @Override
        public UpdatableObjectsDao<MailThreadRepresentation, Integer> createDao(ConnectionSource connectionSource) throws SQLException {
            return new MailThreadRepresentationDao(connectionSource, getClazz());
        }

        @Override
        public boolean equals(Object o) {
            // Delegates to the base, so equality still rests on the entity class alone.
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
