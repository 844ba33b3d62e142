/*
 * Represents an attachment forwarded from an existing message rather than stored at a URI. It
 * wraps an Attach, copies its size, name and part id into the base entry, and passes an empty URI.
 * It has no stream to open, and its thumbnail flag is fixed when the entry is built. Parceling
 * writes the base fields, then the flag byte, then the Attach, and the private constructor reads
 * them back in that order.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;

public class MailAttacheEntryVirtual extends MailAttacheEntry {

    private static final long serialVersionUID = 5327066874041654804L;
    private final boolean mShowThumbnail;
    private final Attach mAttach;

    @Override
    public boolean isLocal() {
        return false;
    }

    public MailAttacheEntryVirtual(Attach attach) {
        super(attach.getFileSizeInBytes(), attach.getFullName(), "");
        setId(attach.getPartId());
        mAttach = attach;
        mShowThumbnail = attach.needShowThumbnail();
    }

    @Override
    public boolean hasThumbnail(Context context) {
        return needShowThumbnail();
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        return null;
    }

    @Override
    public String getType() {
        return "forward";
    }

    public static final Parcelable.Creator<MailAttacheEntryVirtual> CREATOR = new Parcelable.Creator<MailAttacheEntryVirtual>() {
        @Override
        public MailAttacheEntryVirtual createFromParcel(Parcel src) {
            return new MailAttacheEntryVirtual(src);
        }

        @Override
        public MailAttacheEntryVirtual[] newArray(int size) {
            return new MailAttacheEntryVirtual[size];
        }
    };

    public Attach getAttach() {
        return mAttach;
    }

    private MailAttacheEntryVirtual(Parcel src) {
        super(src);
        // This read must stay in step with writeToParcel: the flag byte comes right after the base
        // fields and before the Attach, or every later value is read from the wrong place.
        mShowThumbnail = src.readByte() == 1;
        mAttach = (Attach) src.readParcelable(null);
    }

    @Override
    public String getCid() {
        // A content id is given only for inline parts, and every other disposition yields null.
        return mAttach.getDisposition() == Attach.Disposition.INLINE ? mAttach.getCid() : null;
    }

    public boolean needShowThumbnail() {
        return mShowThumbnail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MailAttacheEntryVirtual)) return false;
        if (!super.equals(o)) return false;

        MailAttacheEntryVirtual that = (MailAttacheEntryVirtual) o;

        // Equality covers the base fields and this flag but not the wrapped Attach, and hashCode
        // mixes in the same flag so the two stay consistent.
        if (mShowThumbnail != that.mShowThumbnail) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mShowThumbnail ? 1 : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mShowThumbnail ? 1 : 0));
        dest.writeParcelable(mAttach, flags);
    }
}
