package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks to confirm the phone bound to the account: the server sends a code to it and answers as
 * DeleteAccountCommand does, with the token the code is confirmed with ("reg_token"), the length
 * of the code ("code_length") and the seconds to wait before another code ("wait_seconds").
 */
@ApiPath({"api", "v1", "user", "phones", "check"})
@LogConfig(logLevel = Level.D, logTag = "CheckPhoneCommand")
public class CheckPhoneCommand extends DeleteAccountCommand {

    public CheckPhoneCommand(Context context, DeleteAccountCommand.Params params) {
        super(context, params);
    }

    /**
     * The token that proves the phone was confirmed.
     */
    public static class Result {
        private final String mToken;

        public Result(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }
    }
}
