/*
 * Applies the outcome of a ContentMerger run to an ORMLite table. Each merge callback first runs
 * the base implementation, then writes the change through the Dao and counts it in mChanged,
 * mAdded or mRemoved. Subclasses supply the range query that finds the stored rows matching a
 * server batch, and the EntityMapper mapping that copies server data onto an existing row. Read
 * failures are swallowed and give empty results, while write failures abort with
 * IllegalStateException.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * DatabaseMergerDelegate helps to merge your environment data from server.
 * This merger is for ormlite's Dao object.
 * NOTE: you must provide {@link EntityMapper}-like object to distinguish
 * database object from server's one.
 * if you want to specify your some custom logic on merge completion/start etc,
 * you must call super implementation in overriding methods.
 */
@LogConfig(logLevel = Level.D, logTag = "DbMergerDelegate")
public abstract class DbMergerDelegate<T extends Identifier<?>, ID> extends ContentMerger.ContentMergerDelegate<T> implements EntityMapper<T> {

	private final Dao<T, ID> mDao;
	/**
	 * Each counter grows once per successful callback. mRemoved counts delete batches rather than
	 * rows, so deleting 3 elements in one call adds 1.
	 */
	protected int mChanged;
	protected int mAdded;
	protected int mRemoved;
	
	public DbMergerDelegate(Dao<T, ID> dao) {
		mDao = dao;
	}
	
	public DbMergerDelegate(Dao<T, ID> dao, Comparator<T> comparator) {
		super(comparator);
		mDao = dao;
	}

	@Override
	public List<T> getCorrespondingRange(T min, T max, final List<T> dest) {
		// On SQLException this returns an empty list, which cannot be told apart from a range with
		// no stored rows.
		try {
			QueryBuilder<T, ID> builder = mDao.queryBuilder();
			return mDao.query(prepareCorrespondingRangeQuery(builder, min, max, dest));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}
	
	protected abstract PreparedQuery<T> prepareCorrespondingRangeQuery(QueryBuilder<T, ID> requestBuilder, T min, T max, final List<T> dest) throws SQLException;
	
	@Override
	public long getWholeDatasetSize() {
		try {
			// A count-only query; if it fails, the dataset is reported as size 0.
			return mDao.countOf(mDao.queryBuilder().setCountOf(true).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void onMergeStarted(List<T> newMergedElements) {
		super.onMergeStarted(newMergedElements);
	}
	
	@Override
	public void onMergeCompleted() {
		super.onMergeCompleted();
	}

	@Override
	public void onElementsDeleted(List<T> elements, int deleteFrom) {
		super.onElementsDeleted(elements, deleteFrom);
		try {
			mDao.delete(elements);
			mRemoved++;
		} catch (SQLException e) {
			throw new IllegalStateException("Can't delete elements", e);
		}
	}
	
	@Override
	public void onElementChanged(T newElement, T oldElement, int where) {
		super.onElementChanged(newElement, oldElement, where);
		// Copies the server fields onto the stored object and updates that object, so the row
		// keeps its existing database identity instead of being replaced by newElement.
		mapFrom(newElement, oldElement);
		try {
			mDao.update(oldElement);
			mChanged++;
		} catch (SQLException e) {
			throw new IllegalStateException("Can't update element", e);
		}
	}

	@Override
	public void onElementAdded(T element, int where) {
		super.onElementAdded(element, where);
		try {
			// createOrUpdate is used so that an element whose id is already stored overwrites the
			// row instead of failing on insert.
			mDao.createOrUpdate(element);
			mAdded++;
		} catch (SQLException e) {
			throw new IllegalStateException("Can't add element ", e);
		}
	}
	
	public Dao<T, ID> getDao() {
		return mDao;
	}
}
