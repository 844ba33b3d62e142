package ru.pelraro;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.mailbox.serverapi.request.DefaultRequestArbitor;
import ru.pelraro.mailbox.serverapi.request.DirectCommandExecutor;
import ru.pelraro.mailbox.serverapi.request.Pool;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * The core services that the rest of the app reaches through the Locator: the request arbitor
 * with its pools, the connection-class providers (measured bandwidth first, the mobile network
 * type second, the "test_signal_quality" preference as override), the signal indicator manager
 * and the prefetcher. {@link #start()} registers them; each is created on its first lookup.
 */
public class StartupComponent {

    private final MailApplication mApplication;
    private ConnectionProviders mConnectionProviders;

    public StartupComponent(MailApplication application) {
        mApplication = application;
    }

    public void start() {
        Locator locator = mApplication.getLocator();
        locator.registerLazy(RequestArbitor.class, new Locator.ServiceFactory() {
            @Override
            public Object create() {
                RequestArbitor arbitor = new DefaultRequestArbitor(mApplication, Pool.values());
                // Composite commands run their sub-commands on the pools their ExecutionPool names.
                CompositeCommand.setDefaultExecutor(new DirectCommandExecutor(mApplication));
                // So do the commands of a batch, each task on the SIMULTANEOUS_CMD pool it names: on
                // one shared thread a task would wait for its own command queued behind it.
                BatchCommand.setCommandExecutor(new DirectCommandExecutor(mApplication));
                return arbitor;
            }
        });
        locator.registerLazy(ConnectionClassProvider.class, new Locator.ServiceFactory() {
            @Override
            public Object create() {
                return getConnectionProviders().mComposite;
            }
        });
        locator.registerLazy(BandwidthConnectionClassManager.class, new Locator.ServiceFactory() {
            @Override
            public Object create() {
                return getConnectionProviders().mBandwidth;
            }
        });
        locator.registerLazy(NetworkStateConnectionClassManager.class, new Locator.ServiceFactory() {
            @Override
            public Object create() {
                return getConnectionProviders().mNetworkState;
            }
        });
        locator.registerLazy(SignalIndicatorManager.class, new Locator.ServiceFactory() {
            @Override
            public Object create() {
                return new SignalIndicatorManager(mApplication);
            }
        });
        locator.registerLazy(Prefetcher.class, new Locator.ServiceFactory() {
            @Override
            public Object create() {
                return createPrefetcher();
            }
        });
    }

    private synchronized ConnectionProviders getConnectionProviders() {
        if (mConnectionProviders == null) {
            mConnectionProviders = new ConnectionProviders(mApplication);
        }
        return mConnectionProviders;
    }

    private Prefetcher createPrefetcher() {
        Locator locator = mApplication.getLocator();
        NetworkStateReceiver.NetworkState networkState = NetworkStateReceiver.getNetworkState(mApplication,
                new ActiveNetworkInfoProvider(mApplication).getActiveNetworkInfo());
        return new Prefetcher(mApplication, locator.locate(CommonDataManager.class),
                BatteryStateReceiver.BatteryState.HIGH, networkState,
                locator.locate(ConnectionClassProvider.class).getQuality(),
                locator.locate(RequestArbitor.class));
    }

    private static class ConnectionProviders {
        final BandwidthConnectionClassManager mBandwidth;
        final NetworkStateConnectionClassManager mNetworkState;
        final CompositeConnectionClassManager mComposite;

        ConnectionProviders(MailApplication application) {
            NetworkInfoProvider networkInfoProvider = new ActiveNetworkInfoProvider(application);
            mBandwidth = new BandwidthConnectionClassManager(application, networkInfoProvider);
            mNetworkState = new NetworkStateConnectionClassManager(application, networkInfoProvider);
            mComposite = new CompositeConnectionClassManager(application, networkInfoProvider);
            mComposite.setPrimaryProvider(mBandwidth);
            mComposite.setSecondaryProvider(mNetworkState);
            mComposite.setDefaultCachedProvider(mBandwidth);
            mComposite.setFallbackProvider(new PreferenceConnectionClassManager(application, networkInfoProvider));
        }
    }
}
