/*
 * Runs the app-start child unless a shared preference records that the statistic was already sent,
 * then gathers storage figures in megabytes and may log them as a Memory_State analytics event.
 * Each figure is computed inside a BaseRequest with 0 configured as the error fallback. Directory
 * sizes come from a recursive walk, and device storage is read from StatFs on the data directory.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.utils.BaseRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SendAppStartCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.StorageUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * This is a container for {@link SendAppStartCommand} command
 */
@LogConfig(logLevel = Level.D, logTag = "SendAppStartCmd")
public class NetworkSyncCommand extends ClassFilterCommandGroup {

    /**
     * Construct a command wrapping {@link SendAppStartCommand}.
     *
     * @param context
     *            A context to perform the job inside
     * @param mailboxContext
     *            Mailbox parameters. This can be null
     */
    public NetworkSyncCommand(Context context, @Nullable MailboxContext mailboxContext) {
        super(context, mailboxContext, SendAppStartCommand.class);
        addCommand(new SendAppStartCommand(context, null));
    }

    @Analytics
    @Override
    protected Object onExecute() {
        boolean alreadySent = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("send_app_start_stat", false);
        // When the flag is set, the children are skipped and a NOT_EXECUTED status is returned
        // instead of the group's result.
        Object execute = alreadySent ? new CommandStatus.NOT_EXECUTED() : super.onExecute();

        Context context = getContext();
        Map<String, String> method = new LinkedHashMap<>();
        boolean enabled = false;

        DurationFormatter totalStorageFormatter = new DurationFormatter("1000");
        // The map keys are used exactly as written, trailing spaces included, and the
        // LinkedHashMap keeps them in insertion order.
        method.put("totalstorage ", String.valueOf(totalStorageFormatter.format(getTotalStorage())));
        if (totalStorageFormatter.isEnabled()) {
            enabled = true;
        }
        DurationFormatter availableStorageFormatter = new DurationFormatter("100");
        method.put("availablestorage ", String.valueOf(availableStorageFormatter.format(getAvailableStorage())));
        if (enabled || availableStorageFormatter.isEnabled()) {
            enabled = true;
        }

        method.put("appsize", String.valueOf(getAppSize()));
        if (enabled) {
            enabled = true;
        }
        method.put("cashsize", String.valueOf(getCacheSize()));
        if (enabled) {
            enabled = true;
        }
        method.put("totalsize", String.valueOf(getTotalSize()));
        if (enabled) {
            enabled = true;
        }
        // A NullContextWrapper context never logs the event, although the figures above are still
        // computed.
        if (context instanceof NullContextWrapper) {
            return execute;
        }
        // The event is sent only when neither storage formatter reported isEnabled, because the
        // later checks never change enabled.
        if (!enabled) {
            AnalyticsHolder.getLogger(context).logEvent("Memory_State", method);
        }

        return execute;
    }

    private long getCacheSize() {
        return new BaseRequest<Long, Context>(getContext()) {
            @Override
            protected Long load(Context context) {
                long size = getDirectorySize(context.getCacheDir());
                // The external cache is added only when external storage reports MEDIA_MOUNTED.
                if (isExternalStorageMounted()) {
                    size += getDirectorySize(context.getExternalCacheDir());
                }
                return bytesToMegabytes(size);
            }

        }.onErrorReturn(0L).get();
    }

    private long getAppSize() {
        return new BaseRequest<Long, Context>(getContext()) {
            @Override
            protected Long load(Context context) {
                return getAppDataSize(context);
            }
        }.onErrorReturn(0L).get();
    }

    private long getAppDataSize(Context context) {
        long size = 0L;

        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo appInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Adds the private data directory and the file at publicSourceDir. If the package
            // lookup fails before the data directory is measured, the size stays 0. If it fails
            // only at the second lookup, the data directory size is kept.
            size = getDirectorySize(new File(appInfo.applicationInfo.dataDir));
            ApplicationInfo ai = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
            size += getDirectorySize(new File(ai.publicSourceDir));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bytesToMegabytes(size);
    }

    private long getTotalSize() {
        // Walks the cache and app directories a second time rather than reusing the earlier
        // figures.
        return getCacheSize() + getAppSize();
    }

    private long getDirectorySize(File file) {
        long size = 0;
        // A null file counts as 0. A directory whose listFiles returns null also counts as 0, and
        // files contribute their length.
        if (file != null) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        size += getDirectorySize(child);
                    }
                }
            } else {
                size += file.length();
            }
        }
        return size;
    }

    private boolean isExternalStorageMounted() {
        return StorageUtils.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private Long getTotalStorage() {
        return (Long) getStorageBytes(new StatFsBlockCounter() {
            @Override
            public long getStatValue(StatFs stat) {
                return stat.getBlockCount();
            }
        });
    }

    private Long getAvailableStorage() {
        return (Long) getStorageBytes(new StatFsBlockCounter() {
            @Override
            public long getStatValue(StatFs stat) {
                return stat.getAvailableBlocks();
            }
        });
    }

    private long getStorageBytes(final StatFsBlockCounter statCounter) {
        return new BaseRequest<Long, StatFsBlockCounter>(statCounter) {
            @Override
            protected Long load(StatFsBlockCounter counter) {

                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                long blocks = counter.getStatValue(stat);
                // For example, a block size of 4096 with 1,000,000 blocks gives 4,096,000,000
                // bytes, which bytesToMegabytes turns into 3906.
                long bytesAvailable = stat.getBlockSize() * blocks;
                long bytes = bytesAvailable;
                return bytesToMegabytes(bytes);
            }
        }.onErrorReturn(0L).get();
    }

    private static long bytesToMegabytes(long bytes) {
        // Integer division drops any remainder, so 3,500,000 bytes becomes 3.
        return bytes / (1024 * 1024);
    }

    private interface StatFsBlockCounter {
        long getStatValue(StatFs stat);
    }
}
