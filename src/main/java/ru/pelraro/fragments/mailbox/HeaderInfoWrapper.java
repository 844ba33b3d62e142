package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Header info that adds something to another header info (where the mail was opened from) and
 * answers everything else from the wrapped one. In a parcel it writes the wrapped header info
 * first; subclasses write their own fields after it.
 */
public abstract class HeaderInfoWrapper<T extends Parcelable> extends MailViewFragment.HeaderInfo<T> {

    private static final long serialVersionUID = 6213785601392841180L;

    private final MailViewFragment.HeaderInfo<T> mWrapped;

    public HeaderInfoWrapper(MailViewFragment.HeaderInfo<T> wrapped) {
        super(wrapped.getItem());
        mWrapped = wrapped;
    }

    protected HeaderInfoWrapper(Parcel in) {
        mWrapped = in.readParcelable(MailViewFragment.HeaderInfo.class.getClassLoader());
        setItem(mWrapped.getItem());
    }

    public MailViewFragment.HeaderInfo<T> getWrapped() {
        return mWrapped;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mWrapped, flags);
    }

    @Override
    public String getMailMessageId() {
        return mWrapped.getMailMessageId();
    }

    @Override
    public String getAccountName() {
        return mWrapped.getAccountName();
    }

    @Override
    public String getCc() {
        return mWrapped.getCc();
    }

    @Override
    public String getDate(Context context) {
        return mWrapped.getDate(context);
    }

    @Override
    public Date getDate() {
        return mWrapped.getDate();
    }

    @Override
    public long getFolderId() {
        return mWrapped.getFolderId();
    }

    @Override
    public String getFrom() {
        return mWrapped.getFrom();
    }

    @Override
    public String getSubject() {
        return mWrapped.getSubject();
    }

    @Override
    public String getThreadId() {
        return mWrapped.getThreadId();
    }

    @Override
    public String getTo() {
        return mWrapped.getTo();
    }

    @Override
    public boolean hasAttachments() {
        return mWrapped.hasAttachments();
    }

    @Override
    public boolean isFlagged() {
        return mWrapped.isFlagged();
    }

    @Override
    public boolean isNew() {
        return mWrapped.isNew();
    }

    @Override
    public void setFlagged(boolean flagged) {
        mWrapped.setFlagged(flagged);
    }

    @Override
    public void setIsNew(boolean isNew) {
        mWrapped.setIsNew(isNew);
    }

    @Override
    public boolean isComparableWithMailMessage() {
        return mWrapped.isComparableWithMailMessage();
    }

    @Override
    public boolean supportMailViewTabletLandscape() {
        return mWrapped.supportMailViewTabletLandscape();
    }

    @Override
    public ThreadInfo getAdditionalThreadInfo() {
        return mWrapped.getAdditionalThreadInfo();
    }
}
