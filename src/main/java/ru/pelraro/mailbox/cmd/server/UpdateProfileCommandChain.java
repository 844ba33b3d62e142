/*
 * Composite command that adds, in this order, an update of the sessions with the given profile and
 * then a completion of invalid sessions.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.cmd.CompleteInvalidSessionsCmd;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.UpdateSessionWithProfileCmd;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

public class UpdateProfileCommandChain extends CompositeCommand {

	public UpdateProfileCommandChain(Context c, MailboxProfile profile, Dao<Session, String> dao) {
		super();

		final UpdateSessionWithProfileCmd updateSessionWithProfileCmd = new UpdateSessionWithProfileCmd(c, profile);
		addCommand(updateSessionWithProfileCmd);

		addCommand(new CompleteInvalidSessionsCmd(c));
	}

	@Override
	protected Object onExecute() {
		// Only delegates to CompositeCommand, so running the queued commands is left entirely to
		// the superclass.
		return super.onExecute();
	}
}
