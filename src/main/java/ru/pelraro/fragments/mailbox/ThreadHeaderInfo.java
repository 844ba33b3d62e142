/*
 * Presents a mail thread as a message header for the mail view. Header fields are read from the
 * wrapped thread representation, flag and unread changes are written back to it, and the message
 * id is the thread's last message id. Opening it starts the single-message reader when the thread
 * has exactly one actual message and the thread view otherwise. The parcel constructor expects the
 * representation as the first value in the parcel.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import gmail.google.mail.app.R;

import java.util.Date;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.DateFormatter;

public class ThreadHeaderInfo extends MailViewFragment.HeaderInfo<MailThreadRepresentation> {

	private static final long serialVersionUID = -5885970447514775683L;

	public static final Creator<ThreadHeaderInfo> CREATOR = new Creator<ThreadHeaderInfo>() {

		public ThreadHeaderInfo createThreadHeaderInfo(Parcel in) {
			return new ThreadHeaderInfo(in);
		}

		@Override
		public ThreadHeaderInfo createFromParcel(Parcel source) {
			return createThreadHeaderInfo(source);
		}

		public ThreadHeaderInfo[] newThreadHeaderInfoArray(int size) {
			return new ThreadHeaderInfo[size];
		}

		@Override
		public ThreadHeaderInfo[] newArray(int size) {
			return newThreadHeaderInfoArray(size);
		}
	};

	public ThreadHeaderInfo(MailThreadRepresentation item) {
		super(item);
	}

	public ThreadHeaderInfo(Parcel parcel) {
		// Reads the representation with its own class loader before calling super.
		super(parcel.readParcelable(MailThreadRepresentation.class.getClassLoader()));
	}

	@Override
	public String getMailMessageId() {
		return getItem().getLastMessageId();
	}

	@Override
	public String getSubject() {
		return getItem().getSubject();
	}

	@Override
	public String getFrom() {
		return getItem().getFrom();
	}

	@Override
	public String getTo() {
		return getItem().getTo();
	}

	@Override
	public String getCc() {
		return getItem().getCC();
	}

	@Override
	public String getDate(Context context) {
		// Formats the thread date's epoch milliseconds with the shared DateFormatter for the given
		// context.
		return DateFormatter.getInstance().format(getItem().getDate().getTime(), context);
	}

	@Override
	public Date getDate() {
		return getItem().getDate();
	}

	@Override
	public boolean hasAttachments() {
		return getItem().hasAttach();
	}

	@Override
	public boolean isFlagged() {
		return getItem().isFlagged();
	}

	@Override
	public void setFlagged(boolean flagged) {
		getItem().setFlagged(flagged);
	}

	/**
	 * The header's new state maps to the thread's unread state in both directions.
	 */
	@Override
	public boolean isNew() {
		return getItem().isUnread();
	}

	@Override
	public void setIsNew(boolean isNew) {
		getItem().setUnread(isNew);
	}

	@Override
	public long getFolderId() {
		return getItem().getFolderId();
	}

	/**
	 * The account name and thread id come from the underlying MailThread, not from the
	 * representation.
	 */
	@Override
	public String getAccountName() {
		return getItem().getMailThread().getAccountName();
	}

	@Override
	public String getThreadId() {
		return getItem().getMailThread().getId();
	}

	@Override
	public boolean isComparableWithMailMessage() {
		return false;
	}

	@Override
	public Intent getViewActivityIntent(Context context) {
        // Example: a thread with an actual message count of 1 opens
        // action_read_first_thread_message with this header, while a count of 3, or 0, opens
        // action_view_thread with the representation.
        return hasOnlyOneMessage() ? getReadThreadActivityIntent(context) : getThreadMassagesActivityIntent(context);
	}

	/**
	 * Claims tablet landscape support only for single-message threads, the same test that picks
	 * the reader in getViewActivityIntent.
	 */
	@Override
	public boolean supportMailViewTabletLandscape() {
		return hasOnlyOneMessage();
	}

    public boolean hasOnlyOneMessage() {
        return getItem().getMailThread().getActualMessagesCount() == 1;
    }

    @NonNull
    public Intent getThreadMassagesActivityIntent(Context context) {
        Parcelable parcelable = getItem();
        return new Intent(context.getString(R.string.action_view_thread)).putExtra("thread_representation", parcelable);
    }

    @NonNull
    public Intent getReadThreadActivityIntent(Context context) {
        // Passes this header itself as the extra, so the reader gets the thread-backed header.
        return new Intent(context.getString(R.string.action_read_first_thread_message)).putExtra("extra_mail_header_info", (Parcelable) this);
    }
}
