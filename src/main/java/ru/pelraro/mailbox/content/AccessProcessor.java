/*
 * Queues access callbacks, then later grants or cancels all of them at once, and defers that step
 * while no host is attached. retryAccess and cancelAccess run the action at once when the host is
 * present. Otherwise the action is stored and replayed by notifyHostStateChanged, which setHost
 * calls when it is given a non-null host. The host and the callbacks are transient, so after
 * deserialization only the pending action survives and a host must be set again.
 */
package ru.pelraro.mailbox.content;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AccessProcessor", logLevel = Level.D)
public abstract class AccessProcessor<H> implements Serializable {
	
	private static final long serialVersionUID = -365528203830073937L;
	private transient H mHost;
	private transient List<AccessCallBack> mCallBacks = new ArrayList<AccessCallBack>();
	private Action mPendingAction;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields are not restored, so the callback list is recreated here; without this
		// it would be null after deserialization.
		mCallBacks = new ArrayList<AccessCallBack>();
	}

	public void setHost(H host) {
		mHost = host;
		if (mHost != null) {
			notifyHostStateChanged();
		}
	}

	protected H getHost() {
		return mHost;
	}

	protected boolean isStateGoodEnoughForProblemResolve() {
		return mHost != null;
	}

	protected void addAccessCallback(AccessCallBack callBack) {
		if (callBack != null)
			mCallBacks.add(callBack);
	}

	public boolean hasPendingActions() {
		return mPendingAction != null;
	}

	private static enum Action {
		ACCESS {
			@Override
			public void perform(AccessCallBack callback) {
				callback.onAccessed();
			}
		},
		CANCEL {
			@Override
			public void perform(AccessCallBack callback) {
				callback.onCancelled();
			}
		};

		public abstract void perform(AccessCallBack callback);
	}

	/**
	 * Returns true when the action ran or there was nothing to run. The list is copied and cleared
	 * before dispatch, so callbacks added during perform wait for the next action.
	 */
	private boolean performAction(Action action) {
		mPendingAction = null;
		boolean isAccessed;
		if (mCallBacks.isEmpty()) {
			isAccessed = true;
		} else {
			if (isStateGoodEnoughForProblemResolve()) {
				List<AccessCallBack> callBacks = new ArrayList<AccessCallBack>(mCallBacks);
				mCallBacks.clear();
				for (AccessCallBack cb : callBacks) {
					action.perform(cb);
				}
				isAccessed = true;
			} else {
				mPendingAction = action;
				isAccessed = false;
			}
		}
		return isAccessed;
	}

	protected boolean retryAccess() {
		return performAction(Action.ACCESS);
	}

	protected boolean cancelAccess() {
		return performAction(Action.CANCEL);
	}

	public void notifyHostStateChanged() {
		if (mPendingAction != null)
			performAction(mPendingAction);
	}

	public void clear() {
		mCallBacks.clear();
	}
}
