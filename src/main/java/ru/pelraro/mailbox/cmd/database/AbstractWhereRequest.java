/*
 * Runs a Where clause through a builder of type B. Callers set a Dao and a Where; executeQuery
 * then asks the subclass for a builder, attaches the Where and lets runQuery execute it.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;

public abstract class AbstractWhereRequest<T, ID, B extends StatementBuilder<T, ID>> {

	private Dao<T, ID> dao;
	private Where<T, ID> where;

	protected AbstractWhereRequest() {

	}

	public void setDao(Dao<T, ID> daoC) {
		this.dao = daoC;
	}

	public void setWhere(Where<T, ID> where) {
		this.where = where;
	}

	protected Dao<T, ID> getDao() {
		return dao;
	}

	protected Where<T, ID> getWhere() {
		return where;
	}

	/**
	 * The Where must be set before this call, because it is attached to the new builder exactly as
	 * stored.
	 */
	protected final CommonResponse<T, ID> executeQuery() throws SQLException {
		B singeItemRequest = createBuilder();
		singeItemRequest.setWhere(getWhere());
		return runQuery(singeItemRequest);
	}

	protected abstract CommonResponse<T, ID> runQuery(B request) throws SQLException;

	protected abstract B createBuilder();
}
