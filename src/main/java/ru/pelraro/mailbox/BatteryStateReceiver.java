/*
 * Turns battery broadcasts into a two-valued state for subclasses. The low and okay actions map
 * directly, and a battery-changed broadcast is judged by its charge fraction. Other actions are
 * ignored.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BatteryStateReceiver", logLevel = Level.I)
public abstract class BatteryStateReceiver extends BroadcastReceiver {
    public enum BatteryState { LOW, HIGH };
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            onBatteryStateChanged(BatteryState.LOW);
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            onBatteryStateChanged(BatteryState.HIGH);
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            
            // Example: level 15 and scale 100 give 0.15, below 0.20, so the state is LOW. If both
            // extras are missing, -1/-1 gives 1.0 and the state is HIGH. A scale of 0 gives
            // Infinity or NaN, and both report HIGH.
            float capacity = (float) level / (float) scale;
            float lowCapacity = 0.20f;
            if (capacity < lowCapacity) {
                onBatteryStateChanged(BatteryState.LOW);
            } else {
                onBatteryStateChanged(BatteryState.HIGH);
            }
        }
    }

    protected abstract void onBatteryStateChanged(BatteryState state);
}
