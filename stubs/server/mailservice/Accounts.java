/*
 * The accounts part of the mail service stand-in (see MailService): sign-in, sessions and tokens,
 * registration, and the account's own settings, as the app's auth, registration and account
 * commands ask for them.
 */
package mailservice;

import java.util.UUID;

public class Accounts {

    private final MailService mService;

    Accounts(MailService service) {
        mService = service;
        service.on("/cgi-bin/auth", this::auth);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The answer to a request whose session is missing or ended. */
    Answer noSession(Call call) {
        return call != null && call.path().startsWith("/api/") ? Answer.api(403, null) : Answer.legacy("NoAuth", new org.json.JSONObject());
    }

    private Answer auth(Call call) throws Exception {
        Account account = mService.account(call.param("Login"));
        if (account == null || !account.password.equals(call.param("Password"))) {
            return Answer.json(new org.json.JSONObject().put("status", "fail"));
        }
        String session = newId();
        account.sessions.add(session);
        return Answer.json(new org.json.JSONObject().put("status", "ok").put("body", new org.json.JSONObject().put("login", account.login)))
                .cookie("Mpop", session);
    }
}
