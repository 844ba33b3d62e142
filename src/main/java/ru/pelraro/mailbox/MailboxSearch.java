package ru.pelraro.mailbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.HttpParamsSource;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class MailboxSearch implements Parcelable, Serializable, Comparable<MailboxSearch>, HttpParamsSource, Identifier<Integer> {

    public static final String SEARCH_TEXT_ALL = "*";

    private static final long serialVersionUID = 4364143286930474003L;

    public static final String QUERY_PARAM_SEARCH_TEXT = "q_query";
    public static final String QUERY_PARAM_VALUE_ONLY_FLAGGED = "2";
    public static final String QUERY_PARAM_VALUE_ONLY_UN_FLAGGED = "1";
    public static final String QUERY_PARAM_FOLDER = "q_folder";
    public static final String QUERY_PARAM_FROM = "q_from";
    public static final String QUERY_PARAM_TO = "q_to";
    public static final String QUERY_PARAM_VALUE_ONLY_READ = "1";
    public static final String QUERY_PARAM_VALUE_ONLY_UNREAD = "2";
    public static final String QUERY_PARAM_READ = "q_read";
    public static final String QUERY_PARAM_FLAG = "q_flag";
    public static final String QUERY_PARAM_SUBJECT = "q_subj";
    public static final String QUERY_PARAM_VALUE_ONLY_WITH_ATTACHMENTS = "1";
    public static final String QUERY_PARAM_WITH_ATTACHMENTS = "q_attach";

    @DatabaseField(columnName = "id", generatedId = true)
    private int _id;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_SEARCH_TEXT)
    private final String mSearchText;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_FLAG, getterName = "getFlagQueryValue", required = true)
    private final Boolean mFlagged;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_READ, getterName = "getUnreadQueryValue", required = true)
    private final Boolean mUnread;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_WITH_ATTACHMENTS, getterName = "getWithAttachmentsQueryValue", required = true)
    private final Boolean mWithAttachments;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_FROM)
    private final String mFrom;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_TO)
    private final String mTo;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_SUBJECT)
    private final String mSubject;

    @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_FOLDER, getterName = "getFolderQueryValue", required = true)
    private final MailBoxFolder mMailBoxFolder;

    @Param(httpMethod = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
    private final SearchBeginDate mBeginDate;

    @Param(httpMethod = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
    private final SearchEndDate mEndDate;
    private int mLoadedItemsCount = 0;
    private int mServerItemsCount = 0;

    private MailboxSearch(Builder builder) {
        mSearchText = builder.searchText;
        mFlagged = builder.flagged;
        mUnread = builder.unread;
        mWithAttachments = builder.withAttachments;
        mFrom = builder.from;
        mTo = builder.to;
        mSubject = builder.subject;
        mMailBoxFolder = builder.folder;
        mBeginDate = builder.createBeginDate();
        mEndDate = builder.createEndDate();
    }

    public MailboxSearch(MailboxSearch mailboxSearch) {
        mLoadedItemsCount = mailboxSearch.getLoadedItemsCount();
        mServerItemsCount = mailboxSearch.getServerItemsCount();
        mSearchText = mailboxSearch.getSearchText();
        mFrom = mailboxSearch.getFrom();
        mTo = mailboxSearch.getTo();
        mSubject = mailboxSearch.getSubject();
        mMailBoxFolder = mailboxSearch.getMailBoxFolder();
        mFlagged = mailboxSearch.getFlagged();
        mUnread = mailboxSearch.getUnread();
        mWithAttachments = mailboxSearch.getWithAttachments();
        mBeginDate = mailboxSearch.getBeginDate();
        mEndDate = mailboxSearch.getEndDate();
    }

    MailboxSearch(Parcel in) {
        _id = in.readInt();
        mSearchText = in.readString();
        mFlagged = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mUnread = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mWithAttachments = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mFrom = in.readString();
        mTo = in.readString();
        mSubject = in.readString();
        mMailBoxFolder = in.readParcelable(MailBoxFolder.class.getClassLoader());
        mLoadedItemsCount = in.readInt();
        mServerItemsCount = in.readInt();
        mBeginDate = in.readParcelable(SearchBeginDate.class.getClassLoader());
        mEndDate = in.readParcelable(SearchEndDate.class.getClassLoader());
    }

    public String getSearchText() {
        return mSearchText;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getSubject() {
        return mSubject;
    }

    public MailBoxFolder getMailBoxFolder() {
        return mMailBoxFolder;
    }

    public Boolean getFlagged() {
        return mFlagged;
    }

    public Boolean getUnread() {
        return mUnread;
    }

    public Boolean getWithAttachments() {
        return mWithAttachments;
    }

    public SearchBeginDate getBeginDate() {
        return mBeginDate;
    }

    public SearchEndDate getEndDate() {
        return mEndDate;
    }

    public String getFlagQueryValue() {
        if (mFlagged == null) {
            return null;
        } else {
            return mFlagged ? QUERY_PARAM_VALUE_ONLY_FLAGGED : QUERY_PARAM_VALUE_ONLY_UN_FLAGGED;
        }
    }

    public String getUnreadQueryValue() {
        if (mUnread == null) {
            return null;
        } else {
            return mUnread ? QUERY_PARAM_VALUE_ONLY_UNREAD : QUERY_PARAM_VALUE_ONLY_READ;
        }
    }

    public String getFolderQueryValue() {
        if (mMailBoxFolder == null) {
            return null;
        } else {
            return String.valueOf(mMailBoxFolder.getId());
        }
    }

    public String getWithAttachmentsQueryValue() {
        if (mWithAttachments == null) {
            return null;
        } else {
            return mWithAttachments ? QUERY_PARAM_VALUE_ONLY_WITH_ATTACHMENTS : null;
        }
    }

    public <T extends Visitor> T acceptVisitor(T visitor) {
        if (!(SEARCH_TEXT_ALL.equals(mSearchText) || TextUtils.isEmpty(mSearchText))) {
            visitor.visitSearchText(mSearchText);
        }

        if (!TextUtils.isEmpty(mFrom)) {
            visitor.visitFrom(mFrom);
        }

        if (!TextUtils.isEmpty(mTo)) {
            visitor.visitTo(mTo);
        }

        if (!TextUtils.isEmpty(mSubject)) {
            visitor.visitSubject(mSubject);
        }

        if (mFlagged != null && mFlagged) {
            visitor.visitFlagged();
        }

        if (mUnread != null && mUnread) {
            visitor.visitUnread();
        }

        if (mWithAttachments != null && mWithAttachments) {
            visitor.visitWithAttachments();
        }

        if (mMailBoxFolder != null) {
            visitor.visitFolder(mMailBoxFolder);
        }

        if (mBeginDate != null && mEndDate != null) {
            visitor.visitDateRange(mBeginDate, mEndDate);
        }

        visitor.visitEnd();

        return visitor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MailboxSearch that = (MailboxSearch) o;

        if (mSearchText != null ? !mSearchText.equals(that.mSearchText) : that.mSearchText != null)
            return false;
        if (mFlagged != null ? !mFlagged.equals(that.mFlagged) : that.mFlagged != null)
            return false;
        if (mUnread != null ? !mUnread.equals(that.mUnread) : that.mUnread != null)
            return false;
        if (mWithAttachments != null ? !mWithAttachments.equals(that.mWithAttachments) : that.mWithAttachments != null)
            return false;
        if (mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null)
            return false;
        if (mTo != null ? !mTo.equals(that.mTo) : that.mTo != null)
            return false;
        return !(mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null);

    }

    @Override
    public int hashCode() {
        int result = mSearchText != null ? mSearchText.hashCode() : 0;
        result = 31 * result + (mFlagged != null ? mFlagged.hashCode() : 0);
        result = 31 * result + (mUnread != null ? mUnread.hashCode() : 0);
        result = 31 * result + (mWithAttachments != null ? mWithAttachments.hashCode() : 0);
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailboxSearch{" +
                "mSearchText='" + mSearchText + '\'' +
                ", mFlagged=" + mFlagged +
                ", mUnread=" + mUnread +
                ", mWithAttachments=" + mWithAttachments +
                ", mFrom='" + mFrom + '\'' +
                ", mTo='" + mTo + '\'' +
                ", mSubject='" + mSubject + '\'' +
                '}';
    }

    public static MailboxSearch createSearchForFrom(final String from) {
        return new Builder().setFrom(from).build();
    }

    public static MailboxSearch createSearchForText(String text) {
        return new Builder().setSearchText(text).build();
    }

    public static MailboxSearch createSearchForVirtualFolder(long folderId) {
        if (folderId == -3L) {
            return new Builder().setFlagged(true).build();
        } else if (folderId == -4L) {
            return new Builder().setWithAttachments().build();
        } else if (folderId == -2L) {
            return new Builder().setUnread(true).build();
        } else {
            throw new IllegalArgumentException("this method only for virtual folder( MailBoxFolder.FOLDER_ID_ALL_FLAGGED, MailBoxFolder.FOLDER_ID_ALL_UNREAD)");
        }
    }

    public static MailboxSearch createSearchForTo(String to) {
        return new Builder().setTo(to).build();
    }

    public static MailboxSearch createSearchForSubject(final String subject) {
        return new Builder().setSubject(subject).build();
    }

    @Override
    public List<NameValuePair> createParams() {
        return HttpMethod.parseGetParams(this);
    }

    @Override
    public Integer getId() {
        return _id;
    }

    @Override
    public void setId(final Integer id) {
        _id = id;
    }

    public int getLoadedItemsCount() {
        return mLoadedItemsCount;
    }

    public void setLoadedItemsCount(int loadedItemsCount) {
        mLoadedItemsCount = loadedItemsCount;
    }

    public int getServerItemsCount() {
        return mServerItemsCount;
    }

    public void setServerItemsCount(int serverItemsCount) {
        mServerItemsCount = serverItemsCount;
    }

    @Override
    public int compareTo(MailboxSearch another) {
        return getId() - another.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(mSearchText);
        dest.writeValue(mFlagged);
        dest.writeValue(mUnread);
        dest.writeValue(mWithAttachments);
        dest.writeString(mFrom);
        dest.writeString(mTo);
        dest.writeString(mSubject);
        dest.writeParcelable(mMailBoxFolder, 0);
        dest.writeInt(mLoadedItemsCount);
        dest.writeInt(mServerItemsCount);
        dest.writeParcelable(mBeginDate, flags);
        dest.writeParcelable(mEndDate, flags);
    }

    public static final Creator<MailboxSearch> CREATOR = new Creator<MailboxSearch>() {
        @Override
        public MailboxSearch createFromParcel(final Parcel source) {
            return new MailboxSearch(source);
        }

        @Override
        public MailboxSearch[] newArray(final int size) {
            return new MailboxSearch[size];
        }
    };

    public static class SearchEndDate implements Parcelable, Serializable, HttpParamsSource {

        public static final String QUERY_PARAM_BEGIN_DAY = "dde";
        public static final String QUERY_PARAM_BEGIN_MONTH = "dme";
        public static final String QUERY_PARAM_BEGIN_YEAR = "dye";
        @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_BEGIN_DAY)
        private final int mDay;

        @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_BEGIN_MONTH)
        private final int mMonth;

        @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_BEGIN_YEAR)
        private final int mYear;

        private SearchEndDate(int day, int month, int year) {
            mDay = day;
            mMonth = month;
            mYear = year;
        }

        @Override
        public List<NameValuePair> createParams() {
            return HttpMethod.parseGetParams(this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public SearchEndDate(Parcel in) {
            mDay = in.readInt();
            mMonth = in.readInt();
            mYear = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mDay);
            dest.writeInt(mMonth);
            dest.writeInt(mYear);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SearchEndDate that = (SearchEndDate) o;

            if (mDay != that.mDay) return false;
            if (mMonth != that.mMonth) return false;
            return mYear == that.mYear;

        }

        @Override
        public int hashCode() {
            int result = mDay;
            result = 31 * result + mMonth;
            result = 31 * result + mYear;
            return result;
        }

        public Date getDate() {
            return new Date(mYear - 1900, mMonth - 1, mDay);
        }

        public Date getLastDateMillisecondTime() {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(getDate());
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            return calendar.getTime();
        }

        public static final Creator<SearchEndDate> CREATOR = new Creator<SearchEndDate>() {
            @Override
            public SearchEndDate createFromParcel(Parcel in) {
                return new SearchEndDate(in);
            }

            @Override
            public SearchEndDate[] newArray(int size) {
                return new SearchEndDate[size];
            }
        };
    }

    public static class SearchBeginDate implements Parcelable, Serializable, HttpParamsSource {

        public static final String QUERY_PARAM_BEGIN_DAY = "ddb";
        public static final String QUERY_PARAM_BEGIN_MONTH = "dmb";
        public static final String QUERY_PARAM_BEGIN_YEAR = "dyb";
        @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_BEGIN_DAY)
        private final int mDay;

        @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_BEGIN_MONTH)
        private final int mMonth;

        @Param(httpMethod = HttpMethod.GET, headerName = QUERY_PARAM_BEGIN_YEAR)
        private final int mYear;

        private SearchBeginDate(int day, int month, int year) {
            mDay = day;
            mMonth = month;
            mYear = year;
        }

        @Override
        public List<NameValuePair> createParams() {
            return HttpMethod.parseGetParams(this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public SearchBeginDate(Parcel in) {
            mDay = in.readInt();
            mMonth = in.readInt();
            mYear = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mDay);
            dest.writeInt(mMonth);
            dest.writeInt(mYear);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SearchBeginDate that = (SearchBeginDate) o;

            if (mDay != that.mDay) return false;
            if (mMonth != that.mMonth) return false;
            return mYear == that.mYear;

        }

        @Override
        public int hashCode() {
            int result = mDay;
            result = 31 * result + mMonth;
            result = 31 * result + mYear;
            return result;
        }

        public Date getDate() {
            return new Date(mYear - 1900, mMonth - 1, mDay);
        }

        public static final Creator<SearchBeginDate> CREATOR = new Creator<SearchBeginDate>() {
            @Override
            public SearchBeginDate createFromParcel(Parcel in) {
                return new SearchBeginDate(in);
            }

            @Override
            public SearchBeginDate[] newArray(int size) {
                return new SearchBeginDate[size];
            }
        };
    }

    public interface Visitor {

        void visitSearchText(String value);

        void visitFlagged();

        void visitUnread();

        void visitFrom(String value);

        void visitTo(String value);

        void visitWithAttachments();

        void visitFolder(MailBoxFolder folder);

        void visitDateRange(SearchBeginDate beginDate, SearchEndDate endDate);

        void visitSubject(String subject);

        void visitEnd();
    }

    public static class Builder {

        private String searchText = SEARCH_TEXT_ALL;
        private Boolean flagged = null;
        private Boolean unread = null;
        private Boolean withAttachments = null;
        private MailBoxFolder folder;
        private Date beginDate;
        private Date endDate;
        private String from = null;
        private String to = null;
        private String subject = null;

        public Builder() {
        }

        public Builder setSearchText(String searchText) {
            this.searchText = normalize(searchText);
            return this;
        }

        public Builder setFlagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder setUnread(boolean unread) {
            this.unread = unread;
            return this;
        }

        public Builder setFrom(String from) {
            this.from = normalize(from);
            return this;
        }

        public Builder setTo(String to) {
            this.to = normalize(to);
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = normalize(subject);
            return this;
        }

        public Builder setWithAttachments() {
            this.withAttachments = true;
            return this;
        }

        public Builder setFolder(MailBoxFolder folder) {
            this.folder = folder;
            return this;
        }

        public Builder setBeginDate(Date beginDate) {
            this.beginDate = (beginDate == null ? null : copyDate(beginDate));
            return this;
        }

        public Builder setEndDate(Date endDate) {
            this.endDate = endDate == null ? null : copyDate(endDate);
            return this;
        }

        public MailboxSearch build() {
            return new MailboxSearch(this);
        }

        private String normalize(String value) {
            return value == null ? null : value.toLowerCase();
        }

        public SearchBeginDate createBeginDate() {
            SearchBeginDate result = null;
            if (beginDate != null) {
                final int day = beginDate.getDate();
                final int month = beginDate.getMonth() + 1;
                final int year = beginDate.getYear() + 1900;
                result = new SearchBeginDate(day, month, year);
            }

            return result;
        }

        public SearchEndDate createEndDate() {
            SearchEndDate result = null;
            if (endDate != null) {
                final int day = endDate.getDate();
                final int month = endDate.getMonth() + 1;
                final int year = endDate.getYear() + 1900;
                result = new SearchEndDate(day, month, year);
            }

            return result;
        }
    }

    public static Date copyDate(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTime();
    }
}
