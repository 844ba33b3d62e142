/*
 * Tracks the connection quality measured by the bandwidth sampler. At construction it takes the
 * current bandwidth quality and subscribes to later bandwidth changes. It also registers itself
 * with the application's lifecycle handler, so coming back to the foreground stops it.
 */
package ru.pelraro;

import android.app.Activity;
import android.content.Context;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;

class BandwidthConnectionClassManager extends MailRuConnectionClassManager implements ActivityLifecycleTracker.BackgroundListener {


    protected BandwidthConnectionClassManager(Context context, NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);

        applyCurrentBandwidthQuality();
        registerBandwidthCallback();
        registerForegroundListener();
    }

    private void registerForegroundListener() {
        // The application context must be a MailApplication; any other class makes this cast throw
        // ClassCastException during construction.
        MailApplication application = (MailApplication) getContext().getApplicationContext();
        application.getLifecycleHandler().setListener(this);
    }

    private void applyCurrentBandwidthQuality() {
        ConnectionQuality quality = ConnectionClassManagerWrapper.getCurrentBandwidthQuality();
        updateConnectionQuality(quality);
    }

    private void registerBandwidthCallback() {
        ConnectionClassManagerWrapper.register(new ConnectionClassManager.ConnectionClassStateChangeListener() {
            @Override
            public void onBandwidthStateChange(ConnectionQuality connectionQuality) {
                updateConnectionQuality(connectionQuality);
            }
        });
    }

    @Override
    public void onBackground(Activity activity) {

    }

    @Override
    public void onForeground(Activity activity) {
        // Stopping happens on every move to the foreground, while going to the background does
        // nothing.
        stop();
    }
}
