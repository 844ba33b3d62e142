/*
 * Loads the folders of all accounts on a background thread and caches the list between starts. A
 * cached list is delivered at once; otherwise a load is forced. Cancelled, reset and dropped
 * results go to the onComplete hook. A failed or empty query yields an empty list, never null.
 */
package ru.pelraro.mailbox.content;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetFoldersMultiaccCommand;

public class GetFoldersLoader extends AsyncTaskLoader<List<MailBoxFolder>> {

	public static final int ID = 555;

	private List<MailBoxFolder> mResult;

	public GetFoldersLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(List<MailBoxFolder> data) {
		// A result arriving after reset is handed to onComplete; it is still cached, and it is
		// delivered only while started.
		if (isReset() && data != null) {
			onComplete(data);
		}
		mResult = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	/**
	 * Empty hook receiving each list the loader cancels, resets or gets after reset.
	 */
	protected void onComplete(List<MailBoxFolder> result) {
	}

	@Override
	protected void onStartLoading() {
		if (mResult != null) {
			deliverResult(mResult);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(List<MailBoxFolder> data) {
		super.onCanceled(data);
		onComplete(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Cancels any running load before the cached list is handed to onComplete and cleared, so
		// the next start loads again.
		onStopLoading();
		if (mResult != null) {
			onComplete(mResult);
			mResult = null;
		}
	}

	@Override
	public List<MailBoxFolder> loadInBackground() {
		GetFoldersMultiaccCommand cmd = new GetFoldersMultiaccCommand(getContext());
		// Runs the batch synchronously on the loader thread; a status that is not OK or a null
		// list both give an empty list.
		Object result = BatchCommand.createBatch(cmd).execute();
		List<MailBoxFolder> list;
		if (AbstractDaoCommand.statusOK(result)) {
			list = ((AsyncDbHandler.CommonResponse) result).getList();
			if (list == null) {
				list = Collections.emptyList();
			}
		} else {
			list = Collections.emptyList();
		}
		return list;
	}

}
