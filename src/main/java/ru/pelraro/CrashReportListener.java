/*
 * Fills crash report fields from app state: e returns the stored account login, g a device
 * description and f the joined log entries, while i returns true. The context is held weakly so
 * the listener does not keep it alive. Once the context is collected, each method returns a
 * fallback instead.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import net.hockeyapp.android.CrashManagerListener;

import ru.pelraro.deviceinfo.DeviceInfoReader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CrashListener")
public final class CrashReportListener extends CrashManagerListener {
    private final WeakReference<Context> contextRef;

    public CrashReportListener(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public String e() {
        String login;
        Context context = contextRef.get();
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            login = sharedPreferences.getString("cur_account_login", "Unknown");
            int count = sharedPreferences.getInt("runs_count_after_update_imm", 0);
            // Each call lowers the stored run counter by one, so 0 becomes -1. apply writes in the
            // background without blocking the caller.
            sharedPreferences.edit().putInt("runs_count_after_update_imm", count - 1).apply();
        } else {
            login = "Leaked crashListener";
        }
        return login;
    }

    @Override
    public String g() {
        String deviceInfo;
        Context context = contextRef.get();
        if (context != null) {
            deviceInfo = new DeviceInfoReader().read(context);
        } else {
            deviceInfo = "Context not found";
        }
        return deviceInfo;
    }

    @Override
    public String f() {
        Context context = contextRef.get();
        if (context != null) {
            // Any exception while locating the provider or reading its entries falls back to the
            // base class result.
            try {
                LogEntryProvider provider = Locator.from(context).locate(LogEntryProvider.class);
                // Entries are joined one per line, each through its toString.
                return TextUtils.join("\n", provider.getLogEntries());
            } catch (Exception ignored) {
            }
        }
        return super.f();
    }

    @Override
    public boolean i() {
        return true;
    }

    public interface LogEntryProvider {
        List<? extends Object> getLogEntries();
    }
}
