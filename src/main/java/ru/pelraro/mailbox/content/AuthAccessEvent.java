/*
 * Base for access events bound to a BaseMailActivity. Every callback is an empty default except
 * onCancelled, which returns true, so subclasses override only the outcomes they handle.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ActivityAccessEvent")
public abstract class AuthAccessEvent<T extends BaseMailActivity> implements AccessEvent<T> {

	private static final long serialVersionUID = 4528590624445662713L;

	/**
	 * Transient, so a serialized event drops its activity. getActivity returns null after onDetach
	 * or after deserialization, until onAttach supplies a new activity.
	 */
	private transient T mActivity;

	public AuthAccessEvent(T activity) {
		mActivity = activity;
	}

	protected T getActivity() {
		return mActivity;
	}

	@Override
	public boolean onCancelled() {
		return true;
	}

	@Override
	public void onAccessDenied() {
	}

	@Override
	public void onPinAccessDenied(AccessCallBack callBack) {

	}

	@Override
	public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile mailboxProfile) {

	}

	@Override
	public void onAccessed() {

	}

	@Override
	public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder accessibleFolder) {

	}

	@Override
	public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {

	}

	@Override
	public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {

	}

	@Override
	public void onAccessibilityException(AccessCallBack accessCallBack) {
		
	}

	@Override
	public void onActivityNotResumed(AccessCallBack callBack) {

	}

	@Override
	public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {

	}

	@Override
	public void onCommandComplete(BaseCommand cmd) {

	}

	@Override
	public void onDetach() {
		mActivity = null;
	}

	@Override
	public void onAttach(T t) {
		if (t == null) {
			throw new IllegalArgumentException("reference == null");
		}

		mActivity = t;
	}
}
