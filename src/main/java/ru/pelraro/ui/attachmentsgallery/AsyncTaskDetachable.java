/*
 * An AsyncTask tied to an AccessFragment: it adds itself to the fragment's detachables before
 * running and removes itself after finishing. The reference is transient; onDetach clears it and
 * onAttach sets it again.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.AsyncTask;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.mailbox.content.Detachable;

public abstract class AsyncTaskDetachable<Params, Progress, Result, T extends AccessFragment>
		extends AsyncTask<Params, Progress, Result> implements Serializable,
		Detachable<T> {
	private static final long serialVersionUID = 1230020622746984536L;
	private transient T fragment;

	public AsyncTaskDetachable(T fragment) {
		onAttach(fragment);
	}

	@Override
	public void onAttach(T fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDetach() {
		fragment = null;
	}

	@Override
	protected void onPreExecute() {
		// There is no null check, so the task must be executed while a fragment is attached.
		getFragment().addDetachable(this);
	}

	@Override
	protected void onPostExecute(Result result) {
		// If onDetach cleared the fragment mid-run, removal is skipped.
		if (getFragment() != null) getFragment().removeDetachable(this);
	}

	protected T getFragment() {
		return fragment;
	}
}
