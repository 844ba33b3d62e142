/*
 * Logs out the account behind a MailboxProfile and then decides in onDone whether its session row
 * must be written back. The auth token of type "ru.pelraro" is passed to the request as its
 * cookie. That same cookie, with the profile, builds the Session stored by saveSession.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

public class LogoutUpdateSessionCommand extends LogoutRequestCommand {

    private final Dao<Session, String> sessionDao;
    private final MailboxProfile profile;

    public LogoutUpdateSessionCommand(Context context, MailboxProfile profile) {
        // The token is looked up while the command is built, for an account named by the profile
        // login with account type "gmail.google.mail.app".
        super(context, new LogoutRequestCommand.Params(null,
                Authenticator.getInstance(context.getApplicationContext())
                        .getAuthToken(new Account(profile.getLogin(), "gmail.google.mail.app"), "ru.pelraro")));
        sessionDao = MailContentProvider.getSessionDao(context);
        this.profile = profile;
    }

    // The session is kept unless the request got a 2xx/3xx status while the network is available.
    @Override
    protected void onDone() {
        // A null last response is handled like a failed request, so the session is saved.
        if (getLastResponse() == null) {
            saveSession();
        }
        else {
            // Only the first digit of the status matters. For example, 204 becomes "204" and skips
            // saving, while 401 becomes "401" and leads to saveSession.
            String status = String.valueOf(getLastResponse().getStatusCode());
            if ((status.startsWith("3") || status.startsWith("2")) && DeviceUtils.isNetworkAvailable(getContext())) {
                // do nothing
            }
            else {
                saveSession();
            }
        }
    }

    private void saveSession() {
        Session session = new Session(profile, ((LogoutRequestCommand.Params) getParams()).mCookie);
        try {
            // ORMLite update overwrites the row with the same id. An SQLException is only printed.
            sessionDao.update(session);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
