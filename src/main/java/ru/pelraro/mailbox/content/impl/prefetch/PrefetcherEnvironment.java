package ru.pelraro.mailbox.content.impl.prefetch;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;

/**
 * What a prefetch state looks at to decide whether to run: the device's battery and network, the
 * quality of the connection, the list mode and the user's attachment setting.
 */
public interface PrefetcherEnvironment {

    StateContainer.Mode getMode();

    BatteryStateReceiver.BatteryState getBatteryState();

    NetworkStateReceiver.NetworkState getNetworkState();

    ConnectionQuality getConnectionQuality();

    BaseSettingsActivity.PrefetchAttach getAttachPrefetchState();
}
