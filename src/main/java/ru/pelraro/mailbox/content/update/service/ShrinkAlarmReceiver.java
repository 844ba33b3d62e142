package ru.pelraro.mailbox.content.update.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts the database shrink when its alarm goes off, holding a wake lock until the service has
 * finished; setAlarm and cancelAlarm schedule the repeating alarm.
 */
@LogConfig(logLevel = Level.D, logTag = "ShrinkAlarmReceiver")
public class ShrinkAlarmReceiver extends WakefulBroadcastReceiver {

    private static final int REQUEST_CODE = 0x5472;

    private Context mContext;

    /**
     * As the system creates it for the alarm broadcast.
     */
    public ShrinkAlarmReceiver() {
    }

    /**
     * As the application keeps it to set and cancel the alarm.
     */
    public ShrinkAlarmReceiver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, DbShrinkService.class));
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, ShrinkAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Repeats the shrink every interval from the start time on, replacing an alarm set before.
     */
    public synchronized void setAlarm(Context context, long startTimeMillis, long intervalMillis) {
        mContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTimeMillis, intervalMillis,
                createAlarmIntent(mContext));
    }

    /**
     * Cancels the alarm; a receiver made without a context that never set one has none to cancel.
     */
    public synchronized void cancelAlarm() {
        if (mContext != null) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createAlarmIntent(mContext));
        }
    }
}
