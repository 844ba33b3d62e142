/*
 * A view-less fragment that fetches an interstitial record, requests an ad from its providers one
 * by one, shows it when ready, and then tells the hosting activity it is done. The flow is a state
 * machine: setState stores a state and runs its impl at once, and an impl may chain further
 * setState calls. onCreate enters LOADING_DATA, which starts the data load; the command callback
 * leads to LOADING_ADS, provider callbacks lead to READY, back to LOADING_ADS or to RETURN, and
 * tryShow or onShown move READY to SHOWN. Two timeouts on a main-looper handler bound the loading,
 * and onDetach cancels both.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.Callable;

import ru.pelraro.ConnectionClassSelector;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.AdController;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "InterstitialsFragment")
public class InterstitialsFragment extends Fragment implements MailboxListFragment, SingleCommandCallback {

    /**
     * Main-looper handler, so timeouts run on the UI thread where the other state changes and
     * fragment calls happen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When a provider takes longer than its delay timeout, its binder is disposed and the next
     * provider is tried through onInterstitialFailed.
     */
    private final Runnable adsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            adsBinder.dispose();
            onInterstitialFailed();
        }
    };

    /**
     * Forces FAILED when loading overruns: first after 1000 ms for the data load, then after the
     * interstitial's remaining time.
     */
    private final Runnable readyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            setState(State.FAILED);
        }
    };

    private State state = State.EMPTY;
    private Host host;
    private AdController adsBinder;
    @Nullable
    private Interstitial interstitial;
    /**
     * Read from the arguments in LOADING_DATA, so remaining time counts from the newInstance call
     * rather than from fragment creation.
     */
    private long startTime;
    /**
     * Set by onShown; with load_immediately, READY moves on to SHOWN only after this flag is set.
     */
    private boolean shownByUser;

    /**
     * The creation time goes into the arguments, which Android keeps across fragment recreation,
     * so the timeout budget is not reset.
     */
    public static InterstitialsFragment newInstance(SelectInterstitial.Params params, boolean loadImmediately) {
        InterstitialsFragment fragment = new InterstitialsFragment();
        Bundle args = new Bundle();
        args.putSerializable("interstitial_params", params);
        args.putBoolean("load_immediately", loadImmediately);
        args.putLong("start_time", System.currentTimeMillis());
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(final BaseMailActivity activity, final SelectInterstitial.Params params, final boolean loadImmediately) {
        if ("gmail".equals("partner_portal") && BaseSettingsActivity.isAdsEnabled(activity)) {
            Callable task = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    InterstitialsFragment fragment = InterstitialsFragment.newInstance(params, loadImmediately);
                    activity.addFragment(fragment, "INTERSTITIAL");
                    return null;
                }
            };
            // Registers the add-fragment task for GOOD connection quality only, with no fallback
            // set on this builder.
            new ConnectionClassSelector.Builder<Void>(activity)
                    .addCallable(ConnectionQuality.GOOD, task)
                    .build()
                    .select();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout: the fragment exists only to drive the load-and-show state machine.
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so load can already reach the activity and its
        // application.
        setState(State.LOADING_DATA);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Only an activity implementing Host is recorded as the receiver of the done callback in
        // RETURN.
        if (activity instanceof Host) {
            host = (Host) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling both timeouts keeps them from changing state after the fragment leaves its
        // activity.
        cancelTasks();
    }

    /**
     * Removing first makes a re-post restart the countdown instead of queueing a second run of the
     * same task.
     */
    private void postDelayedTask(Runnable action, long delay) {
        handler.removeCallbacks(action);
        handler.postDelayed(action, delay);
    }

    private void cancelTasks() {
        handler.removeCallbacks(adsTimeoutTask);
        handler.removeCallbacks(readyTimeoutTask);
    }

    /**
     * The field is assigned before impl runs, so when an impl calls setState the innermost call's
     * state is the one left in place.
     */
    private void setState(State state) {
        this.state = state;
        state.impl(this);
    }

    /**
     * Only READY can be shown; returns whether the show was started.
     */
    public boolean tryShow() {
        if (state == State.READY) {
            setState(State.SHOWN);
            return true;
        }
        return false;
    }

    /**
     * Starts the ads refresh with this fragment as its single-command listener, skipping the
     * authorization, data manager and folder access checks, and arms a 1000 ms ready timeout. An
     * AccessibilityException is rethrown unchecked.
     */
    private void load() {
        SelectInterstitial.Params params =
                (SelectInterstitial.Params) getArguments().getSerializable("interstitial_params");
        try {
            ((MailApplication) getActivity().getApplication()).getDataManager()
                    .getAdsManager()
                    .refresh(params)
                    .withSingleCommandCompleteListener(this)
                    .withoutAuthorizedAccessCheck()
                    .withoutDataManagerCheck()
                    .withoutAllFoldersAccessCheck()
                    .load();
        } catch (AccessibilityException e) {
            throw new RuntimeException("Wtf ???", e);
        }
        postDelayedTask(readyTimeoutTask, 1000);
    }

    @Override
    public void onInterstitialLoaded() {
        // Both timeouts are cancelled so neither can push a loaded ad to FAILED.
        cancelTasks();
        setState(State.READY);
    }

    @Override
    public void onInterstitialFailed() {
        // A failed provider sends the flow back to LOADING_ADS, which tries the next provider or
        // fails when none remain.
        setState(State.LOADING_ADS);
    }

    @Override
    public void onInterstitialClosed() {
        setState(State.RETURN);
    }

    /**
     * Only SelectInterstitial results count, and only while still in LOADING_DATA, so a result
     * arriving after the ready timeout moved the state to FAILED is dropped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> void onSingleComplete(BaseCommand<?, T> command, T result) {
        if (command instanceof SelectInterstitial) {
            AsyncDbHandler.CommonResponse<Interstitial, Integer> response =
                    (AsyncDbHandler.CommonResponse<Interstitial, Integer>) result;
            if (state == State.LOADING_DATA) {
                handleResponse(response);
            }
        }
    }

    private void handleResponse(AsyncDbHandler.CommonResponse<Interstitial, Integer> response) {
        if (response.isFailed()) {
            setState(State.RETURN);
        } else {
            handleItem(response);
        }
    }

    /**
     * Re-arming readyTimeoutTask with the interstitial's remaining time replaces the 1000 ms load
     * timeout; with no time left the flow ends at once.
     */
    private void handleItem(AsyncDbHandler.CommonResponse<Interstitial, Integer> response) {
        this.interstitial = response.getItem();
        if (hasTimeLeft()) {
            long delay = remainingTime();
            postDelayedTask(readyTimeoutTask, delay);
            setState(State.LOADING_ADS);
        } else {
            cancelTasks();
            setState(State.RETURN);
        }
    }

    /**
     * The binder comes from the current provider's type; a positive delay timeout arms
     * adsTimeoutTask, zero or less leaves it unarmed. A missing provider, a null context or no
     * time left ends the flow with RETURN.
     */
    private void showAds(Interstitial interstitial) {
        AdsProvider current = interstitial.getCurrent();
        Context context = getContext();
        if (current != null && context != null && hasTimeLeft()) {
            adsBinder = interstitial.getCurrent()
                    .getType()
                    .getBinderFactory()
                    .createInterstitialsBinder(getActivity(), interstitial, this);
            adsBinder.requestAd();
            if (current.getDelayTimeout() > 0) {
                postDelayedTask(adsTimeoutTask, current.getDelayTimeout());
            }
        } else {
            setState(State.RETURN);
        }
    }

    private boolean hasTimeLeft() {
        return remainingTime() > 0;
    }

    /**
     * A timeout of zero or less means no limit and gives Integer.MAX_VALUE. Example: start 10000,
     * timeout 5000, now 12000 gives 3000 ms. With no interstitial yet the result is 0, so
     * hasTimeLeft is false.
     */
    private long remainingTime() {
        long remaining = 0;
        if (interstitial != null) {
            if (interstitial.getTimeout() <= 0) {
                remaining = Integer.MAX_VALUE;
            } else {
                long now = System.currentTimeMillis();
                remaining = startTime + interstitial.getTimeout() - now;
            }
        }
        return remaining;
    }

    private boolean isUserReady() {
        return shownByUser;
    }

    /**
     * If the ad is already READY it is shown now; otherwise READY checks the flag later, but only
     * when load_immediately is set.
     */
    public void onShown() {
        shownByUser = true;
        if (state == State.READY) {
            setState(State.SHOWN);
        }
    }

    enum State {

        EMPTY {
            @Override
            void impl(InterstitialsFragment owner) {

            }
        },
        LOADING_DATA {
            @Override
            void impl(InterstitialsFragment owner) {
                owner.startTime = owner.getArguments().getLong("start_time");
                owner.load();
            }
        },
        LOADING_ADS {
            @Override
            void impl(InterstitialsFragment owner) {
                // Each entry here advances the provider cursor with moveToNext; false means the
                // list is exhausted and the state fails.
                Interstitial interstitial = owner.interstitial;
                if (interstitial == null) {
                    owner.setState(FAILED);
                } else if (interstitial.moveToNext()) {
                    owner.showAds(interstitial);
                } else {
                    owner.setState(FAILED);
                }
            }
        },
        READY {
            @Override
            void impl(InterstitialsFragment owner) {
                // With load_immediately and the user flag already set, the ad is shown at once if
                // time remains and the lifecycle handler still tracks the activity, otherwise it
                // fails. In every other case the state stays READY until tryShow or onShown.
                Bundle args = owner.getArguments();
                if (args.getBoolean("load_immediately")) {
                    if (owner.isUserReady()) {
                        if (owner.hasTimeLeft()
                                && isActivityInLifecycle(owner.getActivity())) {
                            owner.setState(SHOWN);
                        } else {
                            owner.setState(FAILED);
                        }
                    }
                }
            }

            private boolean isActivityInLifecycle(@Nullable Activity activity) {
                return activity == null ? false :
                        ((MailApplication) activity.getApplication())
                                .getLifecycleHandler()
                                .isActivityTracked(activity);
            }

        },
        SHOWN {
            @Override
            void impl(InterstitialsFragment owner) {
                // SHOWN is entered only from READY, which follows a loaded callback from the
                // binder showAds created.
                owner.adsBinder.showAd();
            }
        },
        FAILED {
            @Override
            void impl(InterstitialsFragment owner) {
                // The binder is null when failing before any provider was tried, for example a
                // null interstitial or a ready timeout during the data load.
                if (owner.adsBinder != null) {
                    owner.adsBinder.dispose();
                }
                // Only load_immediately flows continue to RETURN; otherwise the fragment stays
                // FAILED and the host is not notified.
                if (owner.getArguments().getBoolean("load_immediately")) {
                    owner.setState(RETURN);
                }
            }
        },
        RETURN {
            @Override
            void impl(InterstitialsFragment owner) {
                owner.host.onInterstitialDone();
            }
        };

        abstract void impl(InterstitialsFragment adsFragment);
    }

    /**
     * Implemented by the hosting activity to learn when the interstitial flow has finished.
     */
    public interface Host {

        void onInterstitialDone();
    }

}
