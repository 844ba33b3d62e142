/*
 * Restores rows saved in a TableQueryRegistry, working through its table query builders from last
 * to first. For each builder it looks up the DAO of the builder's entity class and finds that
 * table's id column and its position among the saved columns. Each saved row is then written back
 * as an update by id, or inserted if no row was updated. DAOs that are UpdatableObjectsDao
 * instances with an object cache then refresh the touched ids. The result is the total number of
 * rows the raw statements reported as affected.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UndoDbCmd", logLevel = Level.E)
@ExecutionPool(pool = "DATABASE")
public class UndoDbCmd<T, ID> extends AbstractDaoCommand<TableQueryRegistry, T, ID> {
    public UndoDbCmd(Context context, Class<T> aClass, TableQueryRegistry tableQueryRegistry) {
        super(context, aClass, tableQueryRegistry);
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException {
        int count = 0;
        // Walking backwards means that when one row was saved by several builders, the earliest
        // saved values are written last and remain.
        final ListIterator<? extends TableQueryBuilder<?>> aIterator = getParams().getQueries().listIterator(getParams().getQueries().size());
        while (aIterator.hasPrevious()) {
            final TableQueryBuilder<?> builder = aIterator.previous();
            Dao<?, ?> tableDao = getDao(builder.getEntityClass());
            // The cast means every entity DAO used here must be a BaseDaoImpl, because its table
            // info is the only source of the id column name.
            final String idColumnName = ((BaseDaoImpl) tableDao).getTableInfo().getIdField().getColumnName();
            // A result of -1 means the saved columns lack the id column; such rows can only be
            // inserted, and no cache refresh happens for them.
            final int indexOfColumn = builder.indexOfColumn(idColumnName);

            for(String[] params : builder.getIndexes()) {
                count += executeUndoEntry(tableDao, builder, params, indexOfColumn, idColumnName);
            }
            if (indexOfColumn >= 0) {
                refreshUpdated(tableDao, builder.getIndexes(), indexOfColumn);
            }
        }
        return new AsyncDbHandler.CommonResponse<>(count);
    }

    /**
     * The update is tried first, and the insert is used when no id column was saved or the update
     * touched no row, for example when the row was deleted after the snapshot.
     */
    private int executeUndoEntry(Dao<?, ?> tableDao, TableQueryBuilder<?> builder, String[] params, int indexOfColumn, String idColumnName) throws SQLException {
        int result = 0;
        if(indexOfColumn >= 0) {
            result = tableDao.executeRaw(builder.getUpdateSql(idColumnName), moveIndexToEnd(params, indexOfColumn));
        }

        if(result == 0) {
            result = tableDao.executeRaw(builder.getInsertSql(), params);
        }
        return result;
    }


    /**
     * Builds the argument order for the update statement: all values except the id in their saved
     * order, then the id last. For example, [a, id, c] with index 1 becomes [a, c, id].
     */
    private String[] moveIndexToEnd(String[] params, int indexOfColumn) {
        String[] result = new String[params.length];
        int resultIndex = 0;
        for (int i = 0; i < params.length; i++) {
            if(i != indexOfColumn) {
                result[resultIndex] = params[i];
                resultIndex++;
            }
        }
        // The last slot is left empty by the loop, because exactly one element (the id) was
        // skipped.
        result[params.length - 1] = params[indexOfColumn];
        return result;
    }

    /**
     * Collects the id value of every saved row, as a string, and asks the DAO to reload those
     * objects so cached instances reflect the restored values.
     */
    private void refreshUpdated(Dao dao, List<String[]> indexes, int indexOfColumn) throws SQLException {
        if (dao instanceof UpdatableObjectsDao && dao.getObjectCache() != null) {
            List<String> ids = new ArrayList<>();
            for (String[] indexe : indexes) {
                ids.add(indexe[indexOfColumn]);
            }
            ((UpdatableObjectsDao) dao).refresh(ids);
        }
    }
}
