/*
 * Runs the advertising sync command synchronously on the task's thread and returns 0,
 * GcmNetworkManager's success code. An exception from execute propagates instead of producing a
 * result code.
 */
package ru.pelraro.sync;

import com.google.android.gms.gcm.TaskParams;

import ru.pelraro.mailbox.cmd.SyncAdvertisingCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AdvertisingSyncTaskService")
public class AdvertisingSyncTaskService extends GcmTaskServiceWrapper {

    @Override
    public int onRunTask(TaskParams params) {
        final SyncAdvertisingCommand command = new SyncAdvertisingCommand(getApplicationContext());
        try {
            command.execute();
        } finally {
        }
        return 0;
    }
}
