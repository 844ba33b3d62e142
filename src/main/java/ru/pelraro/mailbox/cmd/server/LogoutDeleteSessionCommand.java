/*
 * Sends a logout request for a given cookie without a token. When the request finishes uncancelled
 * with an OK status, it deletes the stored Session built around that cookie through sessionDao.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.Session;

public class LogoutDeleteSessionCommand extends LogoutRequestCommand {

    private final Dao<Session, String> sessionDao;

    public LogoutDeleteSessionCommand(Context context, String cookie) {
        super(context, new LogoutRequestCommand.Params(null, cookie));
        sessionDao = MailContentProvider.getSessionDao(context);
    }

    @Override
    protected void onDone() {
        if (!isCancelled() && statusOK()) {
            Session session = new Session();
            session.setCookieValue(((LogoutRequestCommand.Params) getParams()).mCookie);
            try {
                sessionDao.delete(session);
            } catch (SQLException e) {
                // A database failure is only printed; it does not change the command's status.
                e.printStackTrace();
            }
        }
    }

}
