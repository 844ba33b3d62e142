/*
 * Builds the URL for the "ping" key from a scheme and host read only from stored preferences, with
 * empty-string defaults. When either value is missing, it returns the builder passed in at
 * construction instead.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

public class PingUrlCommand extends DefaultHostProvider {

	private Uri.Builder fallbackUrlBuilder;

	public PingUrlCommand(Context cnt, Uri.Builder fallbackUrlBuilder) {
        super(cnt, "ping");
		this.fallbackUrlBuilder = fallbackUrlBuilder;
	}

	@Override
	public String getHost() {
		// The empty default, rather than a resource value, lets getUrlBuilder tell that no host
		// was stored.
		return getPreferences().getString(getHostKey(), "");
	}

	@Override
	public String getScheme() {
		return getPreferences().getString(getSchemeKey(), "");
	}

	@Override
	public Uri.Builder getUrlBuilder() {
		final String scheme = getScheme();
		final String host = getHost();
		// For example, a stored host with no stored scheme returns fallbackUrlBuilder; that same
		// builder instance is returned on every such call.
		if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
			return fallbackUrlBuilder;
		} else {
			return super.getUrlBuilder();
		}
	}
}
