/*
 * Base class for the prefetcher's states. Each state holds the mailbox context it was created for,
 * along with its container and data manager. It answers readiness and attachment questions from
 * the container's environment and reacts to signals by handing a new state to the container. Push
 * and snippet signals stack the new state above the current one, while opened mail or thread,
 * logout and manual sync replace the top state. Subclasses supply the command to run and handle
 * completion, profile, folder and pull-to-refresh signals.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logTag = "PrefetcherState", logLevel = Level.D)
public abstract class PrefetcherState {
	private final MailboxContext mContext;
	private final StateContainer mStateContainer;

	private final CommonDataManager mDataManager;

	public PrefetcherState(StateContainer stateContainer, CommonDataManager commonDataManager,
						   MailboxContext context) {
		mStateContainer = stateContainer;
		mDataManager = commonDataManager;
		mContext = context;
	}

	StateContainer getStateContainer() {
		return mStateContainer;
	}

	CommonDataManager getDataManager() {
		return mDataManager;
	}

	boolean isReady(PrefetcherEnvironment environment) {
		// The default rule looks only at the battery: the state is ready only when the battery is
		// HIGH. Network and connection quality are left to overriding states.
		return environment.getBatteryState() == BatteryStateReceiver.BatteryState.HIGH;
	}

	boolean isGoodConnectionQuality(ConnectionQuality connectionQuality) {
		// Only GOOD and EXCELLENT count as good; any other value, including null, does not.
		return connectionQuality == ConnectionQuality.GOOD || connectionQuality == ConnectionQuality.EXCELLENT;
	}

	boolean isPrefetchAttachAllowed() {
		BaseSettingsActivity.PrefetchAttach prefetchAttachState = getStateContainer().getAttachPrefetchState();
		// WIFI allows attachments only while the stored network state is WIFI. A value outside the
		// three cases throws IllegalStateException, and a null setting fails in the switch itself.
		switch (prefetchAttachState) {
			case ALWAYS:
				return true;
			case WIFI:
				return getStateContainer().getNetworkState() == NetworkStateReceiver.NetworkState.WIFI;
			case NEVER:
				return false;
		}
		throw new IllegalStateException();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * A null command tells the prefetcher there is nothing to run for this state.
	 */
	@Nullable
	abstract PrefetchBaseCommand createCommand();

	// signals callback
	abstract void onPrefetchComplete(MailboxContext mailboxContext);

	// state transition signals

	abstract void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode currentMode);

	abstract void onFolderChanged(MailboxContext mailboxContext, long newFolderId, StateContainer.Mode currentMode);

	abstract void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode currentMode);

	public MailboxContext getMailboxContext() {
		return mContext;
	}

	void nextState(PrefetcherState prefetcherState) {
		mStateContainer.nextState(prefetcherState);
	}

	void nextState(MailboxContext prev) {
		// Pops this state through the container, which falls back to idle if nothing is left
		// below.
		mStateContainer.nextState(prev);
	}

	void pushState(PrefetcherState prefetcherState) {
		mStateContainer.pushState(prefetcherState);
	}

	// dispatch signals
	void onPush(MailboxContext mailboxContext, NewMailPush newMailPush) {
		// Pushed rather than replacing the top, so the interrupted state is on top again once the
		// push state is popped.
		pushState(new PushMailBodyState(getStateContainer(), getDataManager(), mailboxContext, newMailPush));
	}

	void onMailOpened(MailboxContext mailboxContext, String mailMessageId) {
		// Replaces only the top state; any state stacked below it stays.
		nextState(new NearbyBodiesState(getStateContainer(), getDataManager(), mailboxContext, mailMessageId));
	}

	void onThreadOpened(MailboxContext mailboxContext, String threadId) {
		nextState(new MailListInThreadState(getStateContainer(), getDataManager(), mailboxContext, threadId));
	}

	void onLogout(MailboxContext mailboxContext) {
		nextState(new IdlePrefectherState(getStateContainer(), getDataManager()));
	}

	void onManualSync(Context context, MailboxContext mailboxContext) {
		nextState(new ManualPrefetchState(getStateContainer(), getDataManager(), context, mailboxContext));
	}

	void onSnippetsPrefetch(Context context, MailboxContext mailboxContext, List<String> msgIds) {
		// Stacked above the current state like a push, with the Android context passed on to the
		// new state.
		pushState(new SnippetsPrefetchState(getStateContainer(), getDataManager(), mailboxContext, context, msgIds));
	}
}
