/*
 * Keeps one IMAP login session open across commands, driven by start and finish callbacks from the
 * request arbiter, and logs it out after idle time. A successful login's completion listener is
 * held rather than completed, and its store is kept. Every other command retains the session when
 * it starts and releases it when it finishes, which moves a logout timer posted on a private
 * handler thread. Closing the session completes the held listeners, resubmits a logout command if
 * the store is still connected, and resets all state. The arbiter callbacks and logout are
 * synchronized on the instance.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.os.Handler;
import android.os.HandlerThread;

import com.sun.mail.imap.IMAPStore;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapSessionCacheController")
public final class ImapSessionCacheController extends RequestArbitor.DefaultCacheController {

	/**
	 * Fifty minutes: the logout delay while at least one command is using the session.
	 */
	private static final long LOGOUT_ON_COMPLETE_DELAY = 50 * 60 * 1000L;

	/**
	 * Thirty seconds: the logout delay once no command is using the session.
	 */
	private static final long LOGOUT_ON_INACTIVITY_DELAY = 30 * 1000L;

	private final Handler handler;

	private final Runnable logoutAction = new LogoutAction();

	private int refCount; // how many commands currently use the IMAP connection

	/**
	 * Non-null exactly while a session is open; its onComplete is held back until the session
	 * closes.
	 */
	private RequestArbitor.CompletionListener loginCallback;

	/**
	 * Listener of the last successful ImapPreSearchCommand, held open until another one replaces
	 * it or the session closes.
	 */
	private RequestArbitor.CompletionListener pendingCallback;

	private IMAPStore store;

	private long lastTouchTime;

	public ImapSessionCacheController() {
		HandlerThread handlerThread = new HandlerThread("ImapSessionCacheControllerThread", 1);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	@Override
	public synchronized void onCommandStarted(BaseCommand<?, ?> command) {
		if (isLoginCommand(command)) {
			// A new login first closes any open session, so two sessions never overlap.
			logoutIfActive();
		} else if (!isLogoutCommand(command) && loginCallback != null) {
			deferLogout();
		}
	}

	@Override
	public synchronized void onCommandFinished(BaseCommand<?, ?> command, RequestArbitor.CompletionListener callback) {
		if (isLoginCommand(command)) {
			final ImapLoginCommand loginCommand = (ImapLoginCommand) command;
			if (loginCommand.getResult() instanceof CommandStatus.OK) {
				// The login listener is kept instead of completed, so the arbiter sees the login
				// as still running for as long as the session lives.
				startSession(callback, ((CommandStatus.OK<IMAPStore>) loginCommand.getResult()).getData());
			} else {
				completeCallback(callback);
			}
		} else if (!isLogoutCommand(command) && loginCallback != null) {
			releaseSession();
			// A BAD_SESSION result tears the session down before the failing command is completed.
			if (command.getResult() instanceof CommandStatus.BAD_SESSION) {
				logoutAndComplete(command, callback);
			} else if (command instanceof ImapPreSearchCommand && command.getResult() instanceof CommandStatus.OK) {
				replacePendingCallback(callback);
			} else {
				completeCommand(command, callback);
			}
		} else {
			completeCommand(command, callback);
		}
	}

	public synchronized void logout() {
		closeSession();
	}

	private void logoutIfActive() {
		if (loginCallback != null) {
			closeSession();
		}
	}

	private void completeCommand(BaseCommand<?, ?> command, RequestArbitor.CompletionListener callback) {
		callback.onComplete();
	}

	private void startSession(RequestArbitor.CompletionListener callback, IMAPStore store) {
		loginCallback = callback;
		this.store = store;
		scheduleLogout(LOGOUT_ON_INACTIVITY_DELAY);
	}

	private void closeSession() {
		if (loginCallback != null) {
			refCount = 0;
			// The held login listener is completed first and then used to resubmit the logout with
			// the old store.
			loginCallback.onComplete();
			if (store != null && store.isConnected()) {
				loginCallback.resubmit(new ImapLogoutCommand(store));
			}
			loginCallback = null;
			store = null;
			clearPendingCallback();
			cancelLogoutTimer();
		}
	}

	private void clearPendingCallback() {
		if (pendingCallback != null) {
			pendingCallback.onComplete();
			pendingCallback = null;
		}
	}

	private void completeCallback(RequestArbitor.CompletionListener callback) {
		callback.onComplete();
	}

	private void replacePendingCallback(RequestArbitor.CompletionListener callback) {
		clearPendingCallback();
		pendingCallback = callback;
	}

	private void logoutAndComplete(BaseCommand<?, ?> command, RequestArbitor.CompletionListener callback) {
		closeSession();
		completeCommand(command, callback);
	}

	private void deferLogout() {
		retainSession();
	}

	private boolean isLoginCommand(BaseCommand<?, ?> command) {
		return command instanceof ImapLoginCommand;
	}

	private boolean isLogoutCommand(BaseCommand<?, ?> command) {
		return command instanceof ImapLogoutCommand;
	}

	private void retainSession() {
		refCount++;
		scheduleLogout(LOGOUT_ON_COMPLETE_DELAY);
	}

	public void releaseSession() {
		// Trace: two commands start, giving refCount 2 and a 50-minute timer; the first finishes,
		// leaving refCount 1 and the timer in place; the second finishes, giving refCount 0 and a
		// 30-second timer in its place. The clamp keeps an extra release from driving the count
		// negative.
		refCount--;
		if (refCount <= 0) {
			refCount = 0;
			scheduleLogout(LOGOUT_ON_INACTIVITY_DELAY);
		}
	}

	private void cancelLogoutTimer() {
		handler.removeCallbacks(logoutAction);
	}

	private void scheduleLogout(long timeout) {
		// Removing the posted action first means at most one logout is pending at a time.
		cancelLogoutTimer();
		handler.postDelayed(logoutAction, timeout);
		if (lastTouchTime > 0) {
		}
		lastTouchTime = System.currentTimeMillis();
	}

	class LogoutAction implements Runnable {
		@Override
		public void run() {
			// Runs on the handler thread and goes through the synchronized logout, so it is
			// serialized with the arbiter callbacks.
			logout();
		}
	}

}
