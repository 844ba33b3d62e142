/*
 * Runs one ORMLite request as a logged command on the database pool. onExecute gets a Dao for the
 * entity type from a DAO provider and passes it, with this command as the CustomRequest, to an
 * AsyncDbHandler that blocks until the request ends. The outcome is written to the logger
 * parameters as OK or FAILED. A per-instance provider override wins over a static provider shared
 * by every command. Subclasses can record row ids through saveUndo and read them back through
 * getUndoInfo.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.DaoProvider;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoggedCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.AsyncDbHandler.CustomRequest;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Основной класс для импекментации ормлайт-команд.
 */
@ExecutionPool(pool = "DATABASE")
public abstract class AbstractDaoCommand<P, T, ID> extends LoggedCommand<P, CommonResponse<T, ID>> implements
		CustomRequest<T, ID> {

	/**
	 * Shared by all instances: replacing it changes the provider that every command without an
	 * override uses from its next getDao call.
	 */
	private static DaoProvider sDaoProvider = new DefaultDaoProvider();
	private DaoProvider mDaoProviderOverride = null;
	private final AsyncDbHandler mHandler;
	private final Context mContext;
	private final Class<T> mEntityType;
	private TableQueryRegistry mUndoHolder;

	public AbstractDaoCommand(Context context, Class<T> entityType, P params) {
		super(params);
		// Keeping the application context means the command does not hold on to a shorter-lived
		// context, such as an activity, that was passed in.
		mContext = context.getApplicationContext();
		mHandler = new AsyncDbHandler();
		mEntityType = entityType;
		mUndoHolder = new TableQueryRegistry();
	}

	/**
	 * True only for a CommonResponse that is not failed and has no error; null or any other type
	 * gives false.
	 */
	public static boolean statusOK(final Object response) {
		boolean result = false;
		if (response instanceof CommonResponse) {
			CommonResponse<?, ?> commonResponse = ((CommonResponse<?, ?>) response);
			if (!commonResponse.isFailed() && commonResponse.getError() == null) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected CommonResponse<T, ID> onExecute() {
		CommonResponse<T, ID> result;
		try {
			Dao<T, ID> dao = getDao(mEntityType);
			result = mHandler.customRequestBlocking(dao, this);
			logResult(result);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logError(e);
			result = new CommonResponse<T, ID>(e);
		}
		return result;

	}

	@SuppressWarnings("rawtypes")
	public final Dao getDao(Class<?> entityType) {
		return selectDaoProvider().createDao(mContext, entityType);
	}

	private DaoProvider selectDaoProvider() {
		return mDaoProviderOverride != null ? mDaoProviderOverride : sDaoProvider;
	}

	public Context getContext() {
		return mContext;
	}

	public void overrideDaoProvider(DaoProvider cachedDaoProvider) {
		mDaoProviderOverride = cachedDaoProvider;
	}

	public static void replaceDaoProvider(DaoProvider daoProvider) {
		sDaoProvider = daoProvider;
	}

	public static void restoreDefaultDaoProvider() {
		sDaoProvider = new DefaultDaoProvider();
	}

	@Override
	public String getNameForEventLogger() {
		return getClass().getSimpleName();
	}

	/**
	 * A result that is not OK logs FAILED, plus the error message when there is one.
	 */
	private void logResult(CommonResponse<T, ID> result) {
		if (statusOK(result)) {
			getParamsForLogger().put("result", "OK");
		} else {
			logError(result.getError());
		}
	}

	protected Class<T> getEntityType() {
		return mEntityType;
	}

	private void logError(Throwable error) {
		getParamsForLogger().put("result", "FAILED");
		if (error != null) {
			getParamsForLogger().put("error", error.getMessage());
		}
	}

	/**
	 * Runs the id query at once. If it returns rows, their column names and rows are stored as one
	 * registry entry; an empty result records nothing.
	 */
	protected <V> void saveUndo(final String tableName, final Class<V> tabelClass, final QueryBuilder<V, ?> idsQb) throws SQLException {
		final GenericRawResults<String[]> idsResults = idsQb.queryRaw();
		final List<String[]> results = idsResults.getResults();
		if (!results.isEmpty()) {
			final TableQueryBuilder<V> filterItem = new TableQueryBuilder<>(tabelClass, tableName, idsResults.getColumnNames(), results);
			mUndoHolder.addQuery(filterItem);
		}
	}

	protected TableQueryRegistry getUndoInfo() {
		return mUndoHolder;
	}

	private static class DefaultDaoProvider implements DaoProvider {

		@Override
		public <T, ID> Dao<T, ID> createDao(Context context, Class<T> entityClass) {
			return MailContentProvider.getDao(context, entityClass);
		}
	}
}
