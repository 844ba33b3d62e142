/*
 * Holds build-wide settings, each parsed once from a literal string when the class loads. It also
 * holds the account type enum, looked up by value, and the push factory taken from the GCM push
 * type.
 */
package ru.pelraro.mailapp;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushType;

public final class AppConstants {

    public static final Boolean isTestBuild = Boolean.parseBoolean("false");
    public static final Boolean isDebugBuild = Boolean.parseBoolean("false");
    public static final int retryLimit = Integer.parseInt("10");
    public static final boolean isAnalyticsEnabled = Boolean.parseBoolean("true");
    public static final Authenticator.ValidAccountTypes validAccountType = Authenticator.ValidAccountTypes.getEnumByValue("gmail.google.mail.app");
    public static final PushFactory pushFactory = PushType.GCM.getPushFactory();
}
