package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Clears the given change bits of thread representations like {@link ClearThreadsMarksDbCmd} and
 * also drops their change payload, the folders a moved thread came through, once the move is
 * synced.
 */
public class ClearThreadsMarksAndPayloadDbCmd extends ClearThreadsMarksDbCmd {

    public ClearThreadsMarksAndPayloadDbCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected UpdateBuilder<MailThreadRepresentation, Integer> buildClearMarksUpdate(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        UpdateBuilder<MailThreadRepresentation, Integer> update = super.buildClearMarksUpdate(dao);
        update.updateColumnValue("changes_payload", null);
        return update;
    }
}
