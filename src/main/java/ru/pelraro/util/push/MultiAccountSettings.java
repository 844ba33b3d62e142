/*
 * Builds the push-settings payload for several mail accounts at once: one RootPushSettings for
 * each account that supports notifications, all sharing the same push flag and registration id.
 * Validity is worked out in the same pass and exposed separately. Equality covers the collected
 * settings and that flag on top of the base command parameters.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MultiAccountSettings extends CommandParams {
    private final List<RootPushSettings> mSettings = new ArrayList<RootPushSettings>();
    private final boolean mIsValid;

    public MultiAccountSettings(MailboxContext mailboxContext, Context context, boolean isPushEnabled, String registrationId, List<MailboxProfile> accounts) {
        super(mailboxContext);
        CommonDataManager manager = CommonDataManager.from(context);
        // should we deregister if registration id is empty?
        boolean isValid = true;
        // Validity ignores the feature check and depends only on the registration id. An empty
        // account list stays valid with no settings, while any non-empty list with an empty id
        // makes it false.
        for (int i = 0; i < accounts.size(); i++) {
            MailboxProfile account = accounts.get(i);
            final String login = account.getLogin();
            if (manager.isFeatureSupported(login, MailFeature.NOTIFICATIONS)) {
                mSettings.add(new RootPushSettings(context, isPushEnabled, login, registrationId));
            }
            isValid = isValid && !TextUtils.isEmpty(registrationId);
        }
        mIsValid = isValid;
    }

    /**
     * Builds a new array on each call, so callers can reorder or overwrite slots without touching
     * the stored list.
     */
    public RootPushSettings[] getSettings() {
        return mSettings.toArray(new RootPushSettings[mSettings.size()]);
    }

    @Override
    public String toString() {
        return Arrays.toString(getSettings());
    }

    public boolean isValid() {
        return mIsValid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        MultiAccountSettings that = (MultiAccountSettings) o;

        if (mIsValid != that.mIsValid) return false;
        // List equality is order-sensitive, so the same accounts supplied in a different order
        // compare unequal.
        if (mSettings != null ? !mSettings.equals(that.mSettings) : that.mSettings != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mSettings != null ? mSettings.hashCode() : 0);
        result = 31 * result + (mIsValid ? 1 : 0);
        return result;
    }
}
