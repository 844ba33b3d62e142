/*
 * Records a finished attachment request in the attachment table. request looks up the stored row
 * for the attachment by its generated id and hands it, with the request, to AttachmentsLogger. If
 * the request says an update is required, it increments times_requested in one UPDATE limited to
 * that row. In the same statement it also increments times_downloaded when the result was OK and
 * the loaded file exists. The response carries the number of updated rows, which is 0 when no
 * update was needed.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.AttachmentsLogger;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachStatus;
import ru.pelraro.mailbox.content.RawId;

@ExecutionPool(pool = "DATABASE")
public class UpdateAttachStatus<T extends AttachInformation> extends AbstractDaoCommand<AttachRequestCommand, T, Integer> {

	public UpdateAttachStatus(Context context, Class<T> attachClass, AttachRequestCommand params) {
		super(context, attachClass, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<T, Integer> request(Dao<T, Integer> dao) throws SQLException {
		// The attachment in the request's params must be both an AttachStatus and a RawId, or the
		// casts throw ClassCastException.
		AttachStatus attachStatus = queryStatus(dao, (AttachStatus) getParams().getParams().getAttach());
		new AttachmentsLogger(getParams(), attachStatus).logErrors();
		int updatedCount = updateCounters(dao, attachStatus);
		return new AsyncDbHandler.CommonResponse<>(updatedCount);
	}

	private AttachStatus queryStatus(Dao<T, Integer> dao, AttachStatus attach)
			throws SQLException {
		QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
		Where<T, Integer> where = queryBuilder.where();
		where.eq(attach.getIdColumn(), ((RawId) attach).getGeneratedId());
		// queryForFirst returns the first matching row, or null when none matches.
		return (AttachStatus) queryBuilder.queryForFirst();
	}

	private int updateCounters(Dao<T, Integer> dao, AttachStatus attach) throws SQLException {
		int update = 0;
		if (getParams().isUpdateRequired()) {
			UpdateBuilder<T, Integer> updateBuilder = dao.updateBuilder();

			String attachRequestedColumn = "times_requested";
			incrementColumn(updateBuilder, attachRequestedColumn);

			// The download counts only if the status is OK and its data, an AttachLoadResult,
			// points to a file still present on disk.
			boolean isDownloaded = CommandStatusHelper.statusOK(getParams().getResult()) &&
					((AttachCommandResult.AttachLoadResult) ((CommandStatus.OK) getParams().getResult()).getData())
							.getFile().exists();
			if (isDownloaded) {
				String attachDownloadedColumn = "times_downloaded";
				incrementColumn(updateBuilder, attachDownloadedColumn);
			}

			Where<T, Integer> where = updateBuilder.where();
			// Example: with both counters due, the statement sets times_requested = (
			// times_requested + 1 ) and times_downloaded the same way, for this row only.
			restrictToStatus(where, attach);
			update = updateBuilder.update();
		}
		return update;
	}

	private StatementBuilder<T, ?> incrementColumn(UpdateBuilder<T, ?> updateBuilder, String column) throws SQLException {
		// The increment is a SQL expression evaluated by the database, so it builds on the stored
		// value rather than on one read into memory.
		return updateBuilder.updateColumnExpression(column, " ( " + column + " + 1 )");
	}

	private void restrictToStatus(Where<T, ?> where, AttachStatus attach) throws SQLException {
		where.eq(attach.getIdColumn(), ((RawId) attach).getGeneratedId());
	}
}
