/*
 * Contract for per-API endpoint settings: base URL builder, platform parameters, token signing
 * through a TokenSource, user agent, and three feature flags.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

public interface ApiSettings {

    void getPlatformSpecificParams(Uri.Builder urlBuilder);

    Uri.Builder getUrlBuilder();

    void sign(Uri.Builder builder, TokenSource tokenSource);

    interface TokenSource {
        String getToken();
    }

    String getUserAgent();

    interface ApiFeatures {
        boolean isPrimaryEnabled();

        boolean isSecondaryEnabled();

        boolean isTertiaryEnabled();
    }

}
