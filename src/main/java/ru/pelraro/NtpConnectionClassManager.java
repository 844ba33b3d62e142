package ru.pelraro;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The connection class manager of the NTP signal indicator; nothing rates the connection by a
 * time request yet, so it keeps the quality its base gives.
 */
class NtpConnectionClassManager extends MailRuConnectionClassManager {

    protected NtpConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
    }
}
