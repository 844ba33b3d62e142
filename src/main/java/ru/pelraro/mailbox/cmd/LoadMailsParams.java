/*
 * Holds fixed paging parameters for loading mails from a container whose id type is generic,
 * together with an account copied from the profile login and a lastModified value. Two instances
 * are equal by value, so they can serve as map keys.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.cmd.server.CommandParams;

public class LoadMailsParams<T> extends CommandParams {
	private final T mContainerId;
	private final int mOffset;
	private final int mLimit;
	private final String mAccount;
	private final long mLastModified;

	public LoadMailsParams(LoadMailsParams<T> otherParams) {
		// The copy re-reads the account from the mailbox context instead of copying mAccount.
		this(otherParams.getMailboxContext(), otherParams.getContainerId(), otherParams.getOffset(), otherParams.getLimit(), otherParams.getLastModified());
	}

	public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit) {
		// Without an explicit value, lastModified defaults to 1L.
		this(mailboxContext, containerId, offset, limit, 1L);
	}

	public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit, long lastModified) {
		super(mailboxContext);
		mContainerId = containerId;
		mOffset = offset;
		mLimit = limit;
		mAccount = mailboxContext.getProfile().getLogin();
		mLastModified = lastModified;
	}

	public T getContainerId() {
		return mContainerId;
	}

	public int getLimit() {
		return mLimit;
	}

	public int getOffset() {
		return mOffset;
	}

	public String getAccount() {
		return mAccount;
	}

	public long getLastModified() {
		return mLastModified;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact class check keeps a subclass instance from ever equaling a base instance. The
		// mailbox context itself is not compared, only the login taken from it.
		if (o == null || getClass() != o.getClass()) return false;

		LoadMailsParams<?> that = (LoadMailsParams<?>) o;

		if (mLimit != that.mLimit) return false;
		if (mOffset != that.mOffset) return false;
		if (mAccount != null ? !mAccount.equals(that.mAccount) : that.mAccount != null) return false;
		if (mContainerId != null ? !mContainerId.equals(that.mContainerId) : that.mContainerId != null) return false;
		if (mLastModified != that.mLastModified) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// The hash uses exactly the fields equals compares. The long is folded by XOR of its two
		// halves, so lastModified 1 contributes 1.
		int result = mContainerId != null ? mContainerId.hashCode() : 0;
		result = 31 * result + mOffset;
		result = 31 * result + mLimit;
		result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
		result = 31 * result + (int) (mLastModified ^ (mLastModified >>> 32));
		return result;
	}

}
