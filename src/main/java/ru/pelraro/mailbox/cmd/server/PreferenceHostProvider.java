/*
 * Supplies API endpoint settings for one command key. Scheme and host are read from the default
 * SharedPreferences under key-derived names and fall back to string resources. It builds the base
 * URI, an app user-agent string, common query parameters (platform, device id, device info,
 * advertising id and optional extras) and an md5_signature parameter taken from a TokenSource. The
 * ApiFeatures flags gate three outputs: primary enables the signature, secondary the common
 * parameters and tertiary the user agent. clearPreferences deletes a key's stored overrides.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;

import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.deviceinfo.DeviceIdentity;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PreferenceHostProvider")
public class PreferenceHostProvider implements ApiSettings {

	private static final Log LOG = Log.getLog(PreferenceHostProvider.class);
	private final String schemeKey;
	private final String hostKey;
	private final String defaultScheme;
	private final String defaultHost;
	private final SharedPreferences preferences;
	private final Context context;
    private Bundle extras;
    /**
     * Read only through getSettings; the shorter constructors pass DefaultApiFeatures(true, true,
     * true).
     */
    private ApiFeatures settings;

	public PreferenceHostProvider(Context context, String key, @StringRes int scheme, @StringRes int host, Bundle extras, ApiFeatures settings) {
		// A resource id of 0 means no resource; getIdentifier returns 0 for an unknown name, so
		// the string-name constructor fails here too.
		if (host == 0 || scheme == 0) {
			throw new IllegalArgumentException("Check HostProviderAnnotation scheme and host resource ids");
		}
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Key format must match clearPreferences; for example key "ping" stores
		// "ru.pelraro.preference_host_ping".
		this.schemeKey = "ru.pelraro.preference_scheme_" + key;
		this.hostKey = "ru.pelraro.preference_host_" + key;
		this.defaultHost = context.getString(host);
		this.defaultScheme = context.getString(scheme);
        this.extras = extras;
        this.settings = settings;
	}

	public PreferenceHostProvider(Context context, String key, @StringRes int scheme, @StringRes int host, Bundle extras) {
		this(context, key, scheme, host, extras, new DefaultApiFeatures(true, true, true));
	}

	public PreferenceHostProvider(Context context, String key, @StringRes int scheme, @StringRes int host) {
		this(context, key, scheme, host, null);
	}

	public PreferenceHostProvider(Context context, String key, String scheme, String host, Bundle extras, ApiFeatures settings) {
		this(context, key, getResourceId(context, scheme), getResourceId(context, host), extras, settings);
	}

	private static int getResourceId(Context context, String name) {
		// Looks the name up among the app's string resources and yields 0 when none matches.
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public Context getContext() {
		return context;
	}

	public String getHostKey() {
		return hostKey;
	}

	public String getSchemeKey() {
		return schemeKey;
	}

	public String getScheme() {
		// A stored value always wins over the resource default; the default applies only while the
		// key is absent.
		return preferences.getString(schemeKey, defaultScheme);
	}

	public String getHost() {
		return preferences.getString(hostKey, defaultHost);
	}

	@Override
	public Uri.Builder getUrlBuilder() {
		// encodedAuthority takes the host text as already encoded, so a stored value such as
		// host:8080 keeps its port unchanged.
		return new Uri.Builder().scheme(getScheme()).encodedAuthority(getHost());
	}

	protected String getUserAgentString() {
		// If the package lookup fails, only this prefix, with its trailing space, is returned.
		String agentString = "mobmail android ";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

			agentString += packageInfo.versionName + " " + packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e("error while retrieving app version info", e);
		}
		return agentString;
	}

	protected void appendCommonParams(Uri.Builder uri) {
		// A DeviceIdentity is created on each call, and its id and device info supply the device
		// parameters.
		final DeviceIdentity identity = DeviceIdentity.create(context);
		uri.appendQueryParameter("mp", "android");
		uri.appendQueryParameter("mmp", "mail");
		uri.appendQueryParameter("DeviceID", identity.getId());
		uri.appendQueryParameter("client", "mobile");
		resolveDeviceInfo(identity).appendQueryParameters(uri);

        final String idfa = getIdfa();
        if (idfa != null) {
            uri.appendQueryParameter("idfa", idfa);
        }

        // Each extra is optional: extenid becomes appsflyerid, authCurrent becomes current and
        // authFirst becomes first, and absent ones add nothing.
        if (extras != null) {
            appendExtraSetting(uri, "appsflyerid", "extenid");
            appendExtraSetting(uri, "current", "authCurrent");
            appendExtraSetting(uri, "first", "authFirst");
        }
	}

    private void appendExtraSetting(Uri.Builder uri, String name, String extraId) {
        // extras is dereferenced without a check, so this is called only inside the extras null
        // check.
        final String extra = extras.getString(extraId);
        if (extra != null) {
            uri.appendQueryParameter(name, extra);
        }
    }

	protected void appendSignature(Uri.Builder uri, TokenSource context) {
		uri.appendQueryParameter("md5_signature", context.getToken());
	}

	protected DeviceInfo resolveDeviceInfo(DeviceIdentity identity) {
        if (extras != null && extras.containsKey("deviceInfo")) {
            // A DeviceInfo supplied under "deviceInfo" in extras takes precedence over the one
            // from the device identity.
            return (DeviceInfo) extras.getSerializable("deviceInfo");
        }
        return identity.getDeviceInfo();
	}

    protected String getIdfa() {
        return DeviceUtils.getAdvertisingId(context);
    }

    /**
     * These key prefixes must match the ones built in the constructor or the stored overrides
     * would stay; apply() commits the removal asynchronously.
     */
    public static void clearPreferences(Context context, String key) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String schemeKey = "ru.pelraro.preference_scheme_" + key;
		final String hostKey = "ru.pelraro.preference_host_" + key;

		prefs.edit()
				.remove(schemeKey)
				.remove(hostKey)
				.apply();
	}

    protected ApiFeatures getSettings() {
        return settings;
    }

    @Override
    public final String getUserAgent() {
        // The user agent is null when the tertiary feature is off. These gate methods are final,
        // so subclasses change output through the protected hooks while the gating stays.
        return getSettings().isTertiaryEnabled() ? getUserAgentString() : null;
    }

    @Override
    public final void getPlatformSpecificParams(Uri.Builder uri) {
        if (getSettings().isSecondaryEnabled()) {
            appendCommonParams(uri);
        }
    }

    @Override
    public final void sign(Uri.Builder uri, TokenSource context) {
        if (getSettings().isPrimaryEnabled()) {
            appendSignature(uri, context);
        }
    }
}
