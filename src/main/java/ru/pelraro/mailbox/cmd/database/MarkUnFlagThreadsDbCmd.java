package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Unflags threads in a folder: every flagged message of each thread representation there is
 * unflagged and the representation's flagged count drops to zero.
 */
public class MarkUnFlagThreadsDbCmd extends MarkFlagThreadsDbCmd {

    public MarkUnFlagThreadsDbCmd(Context context, MarkParams params, MailboxContext mailboxContext) {
        super(context, params, mailboxContext);
    }

    @Override
    protected int markMessages(MailThreadRepresentation representation) throws SQLException {
        return updateThreadMessages(representation);
    }

    @Override
    protected int flaggedCountAfter(MailThreadRepresentation representation, int changed) {
        return 0;
    }
}
