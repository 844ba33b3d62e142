/*
 * Runs background prefetching of mail content as a stack of states. Each app signal (profile or
 * folder change, opened mail or thread, push, manual sync, messages on screen, logout, cancel)
 * goes to the state on top of the stack. That state may replace, push or pop states through the
 * StateContainer methods implemented here. When the top state changes, the new top is asked for a
 * command, which runs on a low-priority queue through the request arbiter. Battery, network and
 * connection quality are kept here for states to read, and a change to any of them stops the
 * running command and retries the top state.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logTag = "ContentPrefetcher", logLevel = Level.D)
public class Prefetcher implements PrefetchSignals, PrefetcherEnvironment, StateContainer {
	private final CommonDataManager mDataManager;
	/**
	 * The first element is the active state. The stack always holds at least one state: the
	 * constructor pushes an idle state, and nextState(MailboxContext) pushes a new idle state
	 * whenever popping empties it.
	 */
	private final Deque<PrefetcherState> mStack = new ArrayDeque<>();
	private final Context mContext;
	private final RequestArbitor mRequestArbitor;

	private BatteryStateReceiver.BatteryState mBatteryState;
	private NetworkStateReceiver.NetworkState mNetworkState;
	private ConnectionQuality mConnectionQuality;

	/**
	 * The prefetch command now running, or null. It is cleared when stopped, when cancelled, or
	 * when its completion is handled for the state that started it.
	 */
	private PrefetchBaseCommand mCurrent;

	public Prefetcher(Context context, CommonDataManager dataManager, BatteryStateReceiver.BatteryState batteryState,
					  NetworkStateReceiver.NetworkState networkState, ConnectionQuality connectionQuality,
					  RequestArbitor requestArbitor) {
		// Only the data manager is rejected when null. The other arguments are stored as given, so
		// a null battery state simply never matches the HIGH readiness check.
		if (dataManager == null) {
			throw new IllegalArgumentException("dataManager == null");
		}
		mContext = context;
		mRequestArbitor = requestArbitor;
		mBatteryState = batteryState;
		mNetworkState = networkState;
		mConnectionQuality = connectionQuality;
		mDataManager = dataManager;
		// Nothing runs at construction. Commands start only after a signal changes the top state
		// or an environment value changes.
		initPrefetcherState();
	}

	private void initPrefetcherState() {
		// Calling this with states already present would leave stale states under the new idle
		// one.
		if (!mStack.isEmpty()) {
			throw new IllegalStateException();
		}
		mStack.push(new IdlePrefectherState(this, mDataManager));
	}

	public CommonDataManager getDataManager() {
		return mDataManager;
	}

	@Override
	public void onPrefetchComplete(final MailboxContext mailboxContext) {
		dispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onPrefetchComplete(mailboxContext);
			}
		});
	}

	@Override
	public void onProfileChanged(final MailboxContext mailboxContext) {
		// The running command is stopped before the state reacts. getMode() is evaluated inside
		// the dispatch, against the data manager's current mailbox context.
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onProfileChanged(mailboxContext, getMode());
			}
		});
	}

	@Override
	public void onFolderChanged(final MailboxContext mailboxContext, final long newFolderId) {
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onFolderChanged(mailboxContext, newFolderId, getMode());
			}
		});
	}

	@Override
	public void onPullToRefresh(final MailboxContext mailboxContext) {
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onPullToRefresh(mailboxContext, getMode());
			}
		});
	}

	@Override
	public void onMailOpened(final MailboxContext mailboxContext, final String mailMessageId) {
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onMailOpened(mailboxContext, mailMessageId);
			}
		});
	}

	@Override
	public void onPush(final MailboxContext mailboxContext, final NewMailPush newMailPush) {
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onPush(mailboxContext, newMailPush);
			}
		});
	}

	@Override
	public void onThreadOpened(final MailboxContext mailboxContext, final String threadId) {
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onThreadOpened(mailboxContext, threadId);
			}
		});
	}

	@Override
	public void onBatteryStateChanged(BatteryStateReceiver.BatteryState batteryState) {
		// Only a real change counts. The new value is stored before executeCommand so that isReady
		// sees it, and the unchanged top state is run again. With the base readiness rule, going
		// from HIGH to anything else stops the command and starts nothing; going back to HIGH
		// restarts the top state's command.
		if (mBatteryState != batteryState) {
			stopCurrentCommand();
			mBatteryState = batteryState;
			executeCommand(mStack.peek());
		}
	}

	@Override
	public void onNetworkStateChanged(NetworkStateReceiver.NetworkState networkState) {
		if (mNetworkState != networkState) {
			stopCurrentCommand();
			mNetworkState = networkState;
			executeCommand(mStack.peek());
		}
	}

	@Override
	public void onConnectionQualityChanged(ConnectionQuality connectionQuality) {
		if (mConnectionQuality != connectionQuality) {
			stopCurrentCommand();
			mConnectionQuality = connectionQuality;
			executeCommand(mStack.peek());
		}
	}

	@Override
	public void onLogout(final MailboxContext mailboxContext) {
		// Logout cancels rather than stops. While the context has no profile, executeCommand
		// creates nothing.
		cancelCurrentCommand();
		dispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onLogout(mailboxContext);
			}
		});
	}

	@Override
	public void onManualSync(final MailboxContext mailboxContext) {
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onManualSync(mContext, mailboxContext);
			}
		});
	}

	@Override
	public void onMessagesOnScreen(final MailboxContext mailboxContext, final List<String> msgIds) {
		stopCurrentAndDispatchSignalToState(new DispatchSignal() {
			@Override
			public void dispatchToState(PrefetcherState state) {
				state.onSnippetsPrefetch(mContext, mailboxContext, msgIds);
			}
		});
	}

	@Override
	public void onCancel(MailboxContext context) {
		// Replaces only the top state with idle and starts nothing; states stacked underneath
		// remain.
		cancelCurrentCommand();
		nextState(new IdlePrefectherState(this, mDataManager));
	}

	private void stopCurrentCommand() {
		if (mCurrent != null) {
			mCurrent.stop();
			mCurrent = null;
		}
	}

	/**
	 * Used only by logout and onCancel. The other interrupting paths use stopCurrentCommand.
	 */
	private void cancelCurrentCommand() {
		if (mCurrent != null) {
			mCurrent.cancel();
			mCurrent = null;
		}
	}

	void stopCurrentAndDispatchSignalToState(DispatchSignal dispatchSignal) {
		stopCurrentCommand();
		dispatchSignalToState(dispatchSignal);
	}

	void dispatchSignalToState(DispatchSignal dispatchSignal) {
		// The top state is captured before dispatch and compared by equals with the top
		// afterwards, and only a changed top is executed. A signal that leaves an equal state on
		// top therefore starts nothing, even if its command was just stopped.
		final PrefetcherState state = mStack.peek();
		dispatchSignal.dispatchToState(state);
		PrefetcherState afterDispatchState = mStack.peek();
		if (!state.equals(afterDispatchState)) {
			executeCommand(afterDispatchState);
		}
	}

	@SuppressWarnings("unchecked")
	private void executeCommand(final PrefetcherState state) {
		// Without a profile in the current mailbox context, no command is created whatever the
		// state.
		if (!isLoggedIn()) {
			return;
		}
		if (state.isReady(this)) {
			// A null command means the state has nothing to fetch now.
			PrefetchBaseCommand nextCommand = state.createCommand();
			if (nextCommand != null) {
				// mCurrent is set before execution so that a later signal can stop this command.
				nextCommand.setExecutor(mRequestArbitor.createQueue(Priority.LOW));
				mCurrent = nextCommand;
				mRequestArbitor.execute3(wrapWithPrefetchWrapper(nextCommand), new CommandCompleteListener2() {
					@Override
					public void onCommandComplete(BaseCommand aCommand) {
						// only react if the state that started the command is still current
						if (state == mStack.peek()) {
							// This check compares by identity, unlike the equals check in
							// dispatchSignalToState, so a completion from a replaced state is
							// dropped even if an equal state took its place.
							mCurrent = null;
							onPrefetchComplete(state.getMailboxContext());
						}
					}
				});
			}
		}
	}

	/**
	 * The prefetch command ends up two levels down: inside a wrapper bound to an execution pool,
	 * inside a composite. The composite is what the arbiter executes.
	 */
	private BaseCommand<?, ?> wrapWithPrefetchWrapper(BaseCommand<?, ?> command) {
		CompositeCommand wrapper = new CompositeCommand() {};
		wrapper.addCommand(new PrefetchCommandWrapper(command));
		return wrapper;
	}

	// runs the wrapped command on the advertising execution pool
	@ExecutionPool(pool = "ADVERTISING")
	private static class PrefetchCommandWrapper extends BaseCommand<BaseCommand<?,?>, Object> {

		public PrefetchCommandWrapper(BaseCommand<?, ?> command) {
			super(command);
		}

		@Override
		protected Object onExecute() {
			// The params hold the wrapped prefetch command, and its execute() result becomes this
			// wrapper's result.
			return getParams().execute();
		}
	}

	@Override
	public void nextState(PrefetcherState state) {
		// Replaces the top in place, so the depth of the stack stays the same.
		mStack.removeFirst();
		mStack.addFirst(state);
	}

	@Override
	public void nextState(MailboxContext context) {
		// Pops the top so that the state stacked before it, such as the one interrupted by a push
		// or snippets state, becomes active again.
		mStack.removeFirst();
		if (mStack.isEmpty()) {
			pushState(new IdlePrefectherState(this, mDataManager));
		}
	}

	@Override
	public void pushState(PrefetcherState state) {
		mStack.addFirst(state);
	}

	@Override
	public Mode getMode() {
		MailboxContext context = mDataManager.getMailboxContext();
		// Returns THREAD only when the threads setting is on and the current folder supports
		// threads; otherwise it returns MAIL.
		return BaseSettingsActivity.isThreadsEnabled(mContext) && MailBoxFolder.isThreadEnabled(context.getFolderId()) ? Mode.THREAD : Mode.MAIL;
	}

	@Override
	public BatteryStateReceiver.BatteryState getBatteryState() {
		return mBatteryState;
	}

	@Override
	public NetworkStateReceiver.NetworkState getNetworkState() {
		return mNetworkState;
	}

	@Override
	public ConnectionQuality getConnectionQuality() {
		return mConnectionQuality;
	}

	@Override
	public BaseSettingsActivity.PrefetchAttach getAttachPrefetchState() {
		return SettingsActivity.getPrefetchAttach(mContext);
	}

	interface DispatchSignal {
		void dispatchToState(PrefetcherState state);
	}

	@VisibleForTesting
	PrefetcherState getState() {
		return mStack.peek();
	}

	/**
	 * Test setters write the field directly, without stopping or re-running commands as the
	 * on...Changed handlers do.
	 */
	@VisibleForTesting
	void setNetworkState(NetworkStateReceiver.NetworkState state) {
		mNetworkState = state;
	}

	@VisibleForTesting
	void setBatteryState(BatteryStateReceiver.BatteryState state) {
		mBatteryState = state;
	}

	@VisibleForTesting
	void setConnectionQuality(ConnectionQuality state) {
		mConnectionQuality = state;
	}

	private boolean isLoggedIn() {
		return getDataManager().getMailboxContext().getProfile() != null;
	}

	boolean isIdle() {
		// True for an empty stack or an idle state on top; states below the top are not
		// considered.
		PrefetcherState state = mStack.peek();
		return state == null || state instanceof IdlePrefectherState;
	}
}
