/*
 * Describes the request parameters for cancelling push subscriptions. The push token and a fixed
 * application name are exposed as POST headers through @Param, while the context, subscribe flag,
 * token and profile list also go to MultiAccountSettings. Equality and hashing look only at the
 * token.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UnsubscribePushSettings extends MultiAccountSettings {

    @Param(headerName = "token", httpMethod = HttpMethod.POST)
    private final String mPushToken;
    @Param(headerName = "application", httpMethod = HttpMethod.POST)
    private static final String APP_NAME = "mail_gmail";

    public UnsubscribePushSettings(MailboxContext mailboxContext, Context context,
                                   boolean isNewSubscribe, String pushToken, List<MailboxProfile> profiles) {
        super(mailboxContext, context, isNewSubscribe, pushToken, profiles);
        mPushToken = pushToken;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("token:%s , ", mPushToken));
        builder.append(String.format("application:%s", APP_NAME));
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnsubscribePushSettings)) return false;

        UnsubscribePushSettings settings = (UnsubscribePushSettings) o;

        // Null-safe token comparison: two null tokens are equal, and a null token never equals a
        // non-null one. The profiles and the subscribe flag passed to the superclass play no part.
        return !(mPushToken != null ? !mPushToken.equals(settings.mPushToken) : settings.mPushToken != null);

    }

    @Override
    public int hashCode() {
        int result = 0;
        // Since result starts at 0, the hash is just the token's hash code, or 0 for a null token,
        // which keeps it consistent with equals.
        result = 31 * result + (mPushToken != null ? mPushToken.hashCode() : 0);
        return result;
    }
}
