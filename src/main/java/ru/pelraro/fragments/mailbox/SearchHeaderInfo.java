/*
 * Wraps a mail header together with the search it came from. Opening it starts the search-message
 * reader with the search, the came-from-search-activity flag and the wrapped header as extras.
 * When parcelled, the wrapper's own data comes first, then the search, then one byte for the flag,
 * and the parcel constructor reads them back in that order.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.MailboxSearch;

public class SearchHeaderInfo<T extends Parcelable> extends HeaderInfoWrapper<T> {

    private static final long serialVersionUID = -1011097472456450217L;
    /**
     * False unless setFromSearchActivity sets it; it is parcelled as the byte 1 or 0.
     */
    private boolean mFromSearchActivity;
    /**
     * The type argument is not recorded in the parcel, so createFromParcel always rebuilds the
     * object with Parcelable as its type, and newArray returns an unchecked raw array.
     */
    public static final Creator<SearchHeaderInfo<? extends Parcelable>> CREATOR = new Creator<SearchHeaderInfo<? extends Parcelable>>() {

        public SearchHeaderInfo<? extends Parcelable> createSearchHeaderInfo(Parcel in) {
            return new SearchHeaderInfo<Parcelable>(in);
        }

        @Override
        public SearchHeaderInfo<? extends Parcelable> createFromParcel(Parcel source) {
            return createSearchHeaderInfo(source);
        }

        public SearchHeaderInfo<? extends Parcelable>[] newSearchHeaderInfoArray(int size) {
            return new SearchHeaderInfo[size];

        }

        @Override
        public SearchHeaderInfo<? extends Parcelable>[] newArray(int size) {
            return newSearchHeaderInfoArray(size);
        }
    };

    private final MailboxSearch mMailboxSearch;

    public SearchHeaderInfo(MailViewFragment.HeaderInfo<T> wrapped, MailboxSearch search) {
        super(wrapped);
        mMailboxSearch = search;
    }

    protected SearchHeaderInfo(Parcel in) {
        super(in);
        mMailboxSearch = in.readParcelable(MailboxSearch.class.getClassLoader());
        // Any byte other than 1 is read back as false.
        mFromSearchActivity = in.readByte() == 1;
    }

    public void setFromSearchActivity(boolean fromSearchActivity) {
        mFromSearchActivity = fromSearchActivity;
    }

    @Override
    public Intent getViewActivityIntent(Context context) {
        Intent intent = new Intent(context.getString(R.string.action_read_search_message));
        intent.putExtra("extra_search", (Parcelable) mMailboxSearch);
        intent.putExtra("extra_from_search_activity", mFromSearchActivity);
        // setFlags replaces all intent flags with NO_ANIMATION, so the reader opens without a
        // transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The wrapped header, not this wrapper, is sent, so the reader receives the plain header
        // and the search travels as its own extra.
        intent.putExtra("extra_mail_header_info", (Parcelable) getWrapped());
        return intent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mMailboxSearch, flags);
        dest.writeByte((byte) (mFromSearchActivity ? 1 : 0));
    }
}
