package ru.pelraro.util.push;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.util.LicenceInfo;

/**
 * Makes the parts of one push service: its transport, the updater that keeps the registration
 * current, and the licence of the library it uses.
 */
public interface PushFactory {

    PushMessagesTransport createTransport(Context context);

    PushUpdater createUpdater(Context context, PushMessagesTransport transport);

    @Nullable
    LicenceInfo createLicenceInfo(Context context);
}
