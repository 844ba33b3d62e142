/*
 * Base for network commands whose result is a single e-mail address: subclasses supply the params
 * and parse the response into an EmailResult, and the annotation runs them on the NETWORK pool.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutionPool;

@ExecutionPool(pool = "NETWORK")
public abstract class BaseEmailCommand<P> extends CookieNetworkCommand<P, BaseEmailCommand.EmailResult> {

    public BaseEmailCommand(Context context, P params) {
        super(context, params);
    }

    public static class EmailResult {

        private final String email;

        public EmailResult(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }
    }
}
