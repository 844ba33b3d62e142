/*
 * Ties an access event to an AccessFragment. When access is granted the event posts itself to the
 * fragment; once its commands are logically complete it removes itself from the fragment's
 * detachables. Each step does nothing when the fragment is no longer available.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FragmentAccessEvent", logLevel = Level.D)
public abstract class FragmentAccessEvent<T extends AccessFragment> extends BaseAccessEvent<T> {

	private static final long serialVersionUID = -3192229870930283077L;

	protected FragmentAccessEvent(T host) {
		super(host);
	}

	@Override
	public void onAccessed() {
		super.onAccessed();
		if (getFragment() != null) {
			onAccess();
		}
	}

	protected void onAccess() {
		T fragment = getFragment();
		if (fragment != null) {
			fragment.postAccessEvent(this);
		}
	}

	@Override
	public void onCommandComplete(BaseCommand command) {
		super.onCommandComplete(command);
		// Only a logically complete event removes itself, so events running several commands stay
		// attached until the last one finishes.
		if (getFragment() != null && isLogicallyComplete()) {
			onEventComplete();
		}
	}

	@Override
	public void onEventComplete() {
		T fragment = getFragment();
		if (fragment != null) {
			fragment.removeDetachable(this);
		}
	}

}
