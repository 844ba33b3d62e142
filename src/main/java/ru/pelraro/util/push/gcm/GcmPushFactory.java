/*
 * Supplies the push components built on Google Play Services. These are a GcmPushTransport whose
 * token is persisted by SharedPreferencesTokenStorage, and a DefaultPushUpdater over that
 * transport with history kept under a single flag key. It also supplies licence text for the Play
 * Services notice.
 */
package ru.pelraro.util.push.gcm;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.common.GooglePlayServicesUtil;

import gmail.google.mail.app.R;

import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.push.DefaultPushUpdater;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.util.push.SingleFlagHistory;

public class GcmPushFactory implements PushFactory {

    private static final String KEY_AVAILABLE = "available";

    @Override
    public PushMessagesTransport createTransport(Context context) {
        return new GcmPushTransport(context, new SharedPreferencesTokenStorage(context));
    }

    @Override
    public PushUpdater createUpdater(Context context, PushMessagesTransport transport) {
        // The history is keyed by "available"; changing the key leaves any flag stored under the
        // old key unread.
        SingleFlagHistory history = new SingleFlagHistory(context, KEY_AVAILABLE);
        return new DefaultPushUpdater(context, transport, history);
    }

    @Nullable
    @Override
    public LicenceInfo createLicenceInfo(Context context) {
        // Despite @Nullable, this implementation always returns a new object, pairing a localized
        // title with the Play Services open source licence text.
        return new LicenceInfo(context.getString(R.string.google_play_services), GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(context));
    }
}
