/*
 * Wraps one message's header with the id of its thread, so getThreadId answers from that id rather
 * than from the wrapped header. Opening it starts the thread-message reader with the wrapped
 * header as extra and no transition animation, and it always supports the tablet landscape mail
 * view. The thread id is written after the wrapper's data and read back in the same order.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import gmail.google.mail.app.R;

public class ThreadMailHeaderInfo<T extends Parcelable> extends HeaderInfoWrapper<T> {

	private static final long serialVersionUID = -9066600834444874147L;

	/**
	 * Each object is rebuilt with Parcelable as its type argument, because the parcel does not
	 * record the original one; newArray returns an unchecked raw array.
	 */
	public static final Creator<ThreadMailHeaderInfo<? extends Parcelable>> CREATOR = new Creator<ThreadMailHeaderInfo<? extends Parcelable>>() {

		public ThreadMailHeaderInfo<? extends Parcelable> createThreadMailHeaderInfo(Parcel in) {
			return new ThreadMailHeaderInfo<Parcelable>(in);
		}

		@Override
		public ThreadMailHeaderInfo<? extends Parcelable> createFromParcel(Parcel source) {
			return createThreadMailHeaderInfo(source);
		}

		public ThreadMailHeaderInfo<? extends Parcelable>[] newThreadMailHeaderInfoArray(int size) {
			return new ThreadMailHeaderInfo[size];

		}

		@Override
		public ThreadMailHeaderInfo<? extends Parcelable>[] newArray(int size) {
			return newThreadMailHeaderInfoArray(size);
		}
	};

	private final String mThreadId;

	public ThreadMailHeaderInfo(MailViewFragment.HeaderInfo<T> wrapped, String threadId) {
		super(wrapped);
		mThreadId = threadId;
	}

	protected ThreadMailHeaderInfo(Parcel in) {
		super(in);
		mThreadId = in.readString();
	}

	@Override
	public String getThreadId() {
		return mThreadId;
	}

	@Override
	public Intent getViewActivityIntent(Context context) {
		Intent intent = new Intent(context.getString(R.string.action_read_thread_message));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Only the wrapped header goes into the intent; the thread id is not added as an extra.
		intent.putExtra("extra_mail_header_info", (Parcelable) getWrapped());
		return intent;
	}

	@Override
	public boolean supportMailViewTabletLandscape() {
		return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mThreadId);
	}
}
