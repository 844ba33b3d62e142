/*
 * Database command that rewrites stored message ids after messages have moved on the server. It
 * loads the account's messages whose row ids are listed, parses each stored id into a
 * FolderAccountKey and maps it through the UidMapping. When a new key comes back, the reformatted
 * id is stored. The response carries every resulting id, new or unchanged, as a String array.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "RetraceImapMessagesUidsDbCmd")
class RetraceImapMessagesUidsDbCmd extends AbstractDaoCommand<RetraceImapMessagesUidsDbCmd.RetraceParams, MailMessage, Integer> {

	public RetraceImapMessagesUidsDbCmd(Context context, RetraceParams params) {
		super(context, MailMessage.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
		ImapValuesConverter converter = new ImapValuesConverter();
		// Rows are matched on the "account" and "_id" columns; an id with no matching row produces
		// no output entry.
		List<MailMessage> messages = dao.queryBuilder().where().eq("account", getParams().account).and().in("_id", getParams().ids).query();
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < messages.size(); i++) {
			MailMessage message = messages.get(i);
			message.getId();
			// A stored id that cannot be parsed throws ParseException out of the request; a null
			// mapping keeps the id as it was.
			FolderAccountKey updatedKey = getParams().uidMapping.mapUid(converter.parseMessageId(message.getId()));
			if (updatedKey != null) {
				message.setId(converter.formatMessageId(updatedKey));
				dao.update(message);
			}
			result.add(message.getId());
		}
		// The array follows the order of the query result, one id per loaded row.
		return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result.toArray(new String[result.size()]));
	}

	public static class RetraceParams {
		private final UidMapping uidMapping;
		private final String account;
		private final String[] ids;

		public RetraceParams(UidMapping map, String account, String[] ids) {
			uidMapping = map;
			this.account = account;
			// The id array is copied here, and equals and hashCode compare it by content.
			this.ids = Arrays.copyOf(ids, ids.length);
		}

		@Override
		public boolean equals(Object o) {
			boolean result;
			if (this == o) {
				result = true;
			} else if (o == null || getClass() != o.getClass()) {
				result = false;
			} else {
				RetraceParams other = (RetraceParams) o;
				if (uidMapping != null ? !uidMapping.equals(other.uidMapping) : other.uidMapping != null) {
					result = false;
				} else if (account != null ? !account.equals(other.account) : other.account != null) {
					result = false;
				} else {
					result = Arrays.equals(ids, other.ids);
				}
			}
			return result;
		}

		@Override
		public int hashCode() {
			int hash = uidMapping != null ? uidMapping.hashCode() : 0;
			hash = 31 * hash + (account != null ? account.hashCode() : 0);
			hash = 31 * hash + (ids != null ? Arrays.hashCode(ids) : 0);
			return hash;
		}
	}
}
