package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The content of one message, loaded when it is opened: the bodies, the full headers needed to
 * reply and forward, and its attachments (files, cloud files and download links).
 */
@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
public class MailMessageContent implements Parcelable, Serializable, Identifier<String>, RawId<Integer>, MailMessageId {

    private static final long serialVersionUID = -4405285418123366092L;

    public static final String TABLE_NAME = "mail_message_content";
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_ATTACHMENTS = "attachments";
    public static final String COL_NAME_ATTACH_CLOUD = "attach_cloud";
    public static final String COL_NAME_ATTACHLINKS = "attachlinks";

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer mRowId;
    @DatabaseField(columnName = COL_NAME_ID, uniqueCombo = true)
    private String mId;
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;
    @DatabaseField(columnName = "to_list")
    private String mToList;
    @DatabaseField(columnName = "copy")
    private String mCc;
    @DatabaseField(columnName = "to")
    private String mTo;
    @DatabaseField(columnName = "from")
    private String mFrom;
    @DatabaseField(columnName = "from_full")
    private String mFromFull;
    @DatabaseField(columnName = "subject_re")
    private String mSubjectRe;
    @DatabaseField(columnName = "subject_fwd")
    private String mSubjectFwd;
    @DatabaseField(columnName = "subject")
    private String mSubject;
    @DatabaseField(columnName = "let_body_html")
    private String mBodyHtml;
    @DatabaseField(columnName = "let_body_plain")
    private String mBodyPlain;
    @DatabaseField(columnName = "formatted_html_body")
    private String mFormattedBody;
    @DatabaseField(columnName = "reply_to")
    private String mReplyTo;
    @DatabaseField(columnName = "next_id")
    private String mNextMessageId;
    @DatabaseField(columnName = "prev_id")
    private String mPrevMessageId;
    @DatabaseField(columnName = "quote_string")
    private String mQuoteString;
    @DatabaseField(columnName = "resent_comment")
    private String mResentComment;
    @DatabaseField(columnName = "resent_date")
    private String mResentDate;
    @DatabaseField(columnName = "resent_from")
    private String mResentFrom;
    @DatabaseField(columnName = "resent_to")
    private String mResentTo;
    @DatabaseField(columnName = "reply_all_cc")
    private String mReplyAllCc;
    @DatabaseField(columnName = "reply_all_to")
    private String mReplyAllTo;
    @DatabaseField(columnName = "date_full")
    private long mFullDate;
    @DatabaseField(columnName = "is_replied")
    private boolean mReplied;
    @DatabaseField(columnName = "is_forwarded")
    private boolean mForwarded;
    @DatabaseField(columnName = "is_flagged")
    private boolean mFlagged;
    @DatabaseField(columnName = "is_unreaded")
    private boolean mUnread;
    @DatabaseField(columnName = "hasHtml")
    private boolean mHasHtml;
    /**
     * hasImages() and hasInlineAttaches() as stored with the body; SelectMailContent reads them.
     */
    @DatabaseField(columnName = "has_images")
    private boolean mHasImages;
    @DatabaseField(columnName = "has_inline")
    private boolean mHasInline;
    @DatabaseField(columnName = "can_unsubscribe")
    private boolean mCanUnsubscribe;
    /**
     * What the server knows of the sender, shown under the message.
     */
    @DatabaseField(columnName = "meta")
    private String mMeta;
    @DatabaseField(columnName = "attachlinks_group_id")
    private String mAttachLinkGroupId;
    @DatabaseField(columnName = "attachlinks_duedate")
    private String mAttachLinkDueDate;

    @ForeignCollectionField(eager = true, columnName = COL_NAME_ATTACHMENTS)
    private Collection<Attach> mAttachments;
    @ForeignCollectionField(eager = true, columnName = COL_NAME_ATTACH_CLOUD)
    private Collection<AttachCloud> mAttachmentsCloud;
    @ForeignCollectionField(eager = true, columnName = COL_NAME_ATTACHLINKS)
    private Collection<AttachLink> mAttachLinks;

    /**
     * The attachment being parcelled with this content as its parent; it is left out of the lists
     * written here, since it writes itself.
     */
    private transient Object mSkipAttachParcel;

    public MailMessageContent() {
        mAttachments = new ArrayList<Attach>();
        mAttachmentsCloud = new ArrayList<AttachCloud>();
        mAttachLinks = new ArrayList<AttachLink>();
    }

    protected MailMessageContent(Parcel in) {
        this();
        mRowId = (Integer) in.readValue(Integer.class.getClassLoader());
        mId = in.readString();
        mAccount = in.readString();
        mToList = in.readString();
        mCc = in.readString();
        mTo = in.readString();
        mFrom = in.readString();
        mFromFull = in.readString();
        mSubjectRe = in.readString();
        mSubjectFwd = in.readString();
        mSubject = in.readString();
        mBodyHtml = in.readString();
        mBodyPlain = in.readString();
        mFormattedBody = in.readString();
        mReplyTo = in.readString();
        mNextMessageId = in.readString();
        mPrevMessageId = in.readString();
        mQuoteString = in.readString();
        mResentComment = in.readString();
        mResentDate = in.readString();
        mResentFrom = in.readString();
        mResentTo = in.readString();
        mReplyAllCc = in.readString();
        mReplyAllTo = in.readString();
        mFullDate = in.readLong();
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        mReplied = flags[0];
        mForwarded = flags[1];
        mFlagged = flags[2];
        mUnread = flags[3];
        mHasHtml = flags[4];
        mCanUnsubscribe = flags[5];
        mMeta = in.readString();
        mAttachLinkGroupId = in.readString();
        mAttachLinkDueDate = in.readString();
        readAttaches(in, mAttachments, Attach.class);
        readAttaches(in, mAttachmentsCloud, AttachCloud.class);
        readAttaches(in, mAttachLinks, AttachLink.class);
    }

    @SuppressWarnings("unchecked")
    private <T> void readAttaches(Parcel in, Collection<T> target, Class<T> clazz) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            T attach = (T) in.readParcelable(clazz.getClassLoader());
            if (attach != null) {
                setContentOf(attach);
                target.add(attach);
            }
        }
    }

    private void setContentOf(Object attach) {
        if (attach instanceof Attach) {
            ((Attach) attach).setMessageContent(this);
        } else if (attach instanceof AttachCloud) {
            ((AttachCloud) attach).setMessageContent(this);
        } else if (attach instanceof AttachLink) {
            ((AttachLink) attach).setMessageContent(this);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mRowId);
        dest.writeString(mId);
        dest.writeString(mAccount);
        dest.writeString(mToList);
        dest.writeString(mCc);
        dest.writeString(mTo);
        dest.writeString(mFrom);
        dest.writeString(mFromFull);
        dest.writeString(mSubjectRe);
        dest.writeString(mSubjectFwd);
        dest.writeString(mSubject);
        dest.writeString(mBodyHtml);
        dest.writeString(mBodyPlain);
        dest.writeString(mFormattedBody);
        dest.writeString(mReplyTo);
        dest.writeString(mNextMessageId);
        dest.writeString(mPrevMessageId);
        dest.writeString(mQuoteString);
        dest.writeString(mResentComment);
        dest.writeString(mResentDate);
        dest.writeString(mResentFrom);
        dest.writeString(mResentTo);
        dest.writeString(mReplyAllCc);
        dest.writeString(mReplyAllTo);
        dest.writeLong(mFullDate);
        dest.writeBooleanArray(new boolean[]{mReplied, mForwarded, mFlagged, mUnread, mHasHtml, mCanUnsubscribe});
        dest.writeString(mMeta);
        dest.writeString(mAttachLinkGroupId);
        dest.writeString(mAttachLinkDueDate);
        Object skipped = mSkipAttachParcel;
        mSkipAttachParcel = null;
        writeAttaches(dest, getAttachList(), skipped, flags);
        writeAttaches(dest, getAttachmentsCloud(), skipped, flags);
        writeAttaches(dest, getAttachLinksList(), skipped, flags);
    }

    private static void writeAttaches(Parcel dest, Collection<? extends Parcelable> attaches, Object skipped, int flags) {
        List<Parcelable> written = new ArrayList<Parcelable>();
        for (Parcelable attach : attaches) {
            if (attach != skipped) {
                written.add(attach);
            }
        }
        dest.writeInt(written.size());
        for (Parcelable attach : written) {
            dest.writeParcelable(attach, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MailMessageContent> CREATOR = new Creator<MailMessageContent>() {
        @Override
        public MailMessageContent createFromParcel(Parcel in) {
            return new MailMessageContent(in);
        }

        @Override
        public MailMessageContent[] newArray(int size) {
            return new MailMessageContent[size];
        }
    };

    /**
     * Marks the attachment that parcels this content as its parent, so the content does not
     * write it again.
     */
    public void setSkipAttachParcel(Object attach) {
        mSkipAttachParcel = attach;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public String getMailMessageId() {
        return mId;
    }

    public void setMailMessageId(String mailMessageId) {
        mId = mailMessageId;
    }

    @Override
    public Integer getGeneratedId() {
        return mRowId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mRowId = id;
    }

    /**
     * The row id; 0 before the content is stored.
     */
    public int getRowId() {
        return mRowId != null ? mRowId : 0;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public void setToList(String toList) {
        mToList = toList;
    }

    public String getCC() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getFromFull() {
        return mFromFull;
    }

    public void setFromFull(String fromFull) {
        mFromFull = fromFull;
    }

    public void setSubjectRe(String subjectRe) {
        mSubjectRe = subjectRe;
    }

    public void setSubjectFwd(String subjectFwd) {
        mSubjectFwd = subjectFwd;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getBodyHTML() {
        return mBodyHtml;
    }

    public void setBodyHTML(String bodyHtml) {
        mBodyHtml = bodyHtml;
        mHasHtml = !TextUtils.isEmpty(bodyHtml);
        mHasImages = hasImages();
    }

    public String getBodyPlain() {
        return mBodyPlain;
    }

    public void setBodyPlain(String bodyPlain) {
        mBodyPlain = bodyPlain;
    }

    public boolean hasHtml() {
        return mHasHtml;
    }

    /**
     * The HTML body prepared for the message view by {@link HtmlFormatter}.
     */
    public String getFormattedBodyHtml() {
        return mFormattedBody;
    }

    public void setFormattedBody(String formattedBody) {
        mFormattedBody = formattedBody;
        mHasImages = hasImages();
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    public String getNextMessageId() {
        return mNextMessageId;
    }

    public void setNextMessageId(String nextMessageId) {
        mNextMessageId = nextMessageId;
    }

    public String getPrevMessageId() {
        return mPrevMessageId;
    }

    public void setPrevMessageId(String prevMessageId) {
        mPrevMessageId = prevMessageId;
    }

    public void setQuoteString(String quoteString) {
        mQuoteString = quoteString;
    }

    public String getReplyAllCC() {
        return mReplyAllCc;
    }

    public void setReplyAllCC(String replyAllCc) {
        mReplyAllCc = replyAllCc;
    }

    public String getReplyAllTo() {
        return mReplyAllTo;
    }

    /**
     * Whether the message gives a set of recipients to reply to all (its reply-all To).
     */
    public boolean canReplyAll() {
        return !TextUtils.isEmpty(mReplyAllTo);
    }

    public void setReplyAllTo(String replyAllTo) {
        mReplyAllTo = replyAllTo;
    }

    /**
     * The date of the message in milliseconds.
     */
    public long getFullDate() {
        return mFullDate;
    }

    public void setFullDate(long fullDate) {
        mFullDate = fullDate;
    }

    public boolean isReplied() {
        return mReplied;
    }

    public void setIsReplied(boolean replied) {
        mReplied = replied;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    public void setIsForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    public void setIsFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    public boolean isRead() {
        return !mUnread;
    }

    public void setIsRead(boolean read) {
        mUnread = !read;
    }

    public boolean getCanUnsubscribe() {
        return mCanUnsubscribe;
    }

    public void setCanUnsubscribe(boolean canUnsubscribe) {
        mCanUnsubscribe = canUnsubscribe;
    }

    public String getMeta() {
        return mMeta;
    }

    public void setMeta(String meta) {
        mMeta = meta;
    }

    public String getAttachLinkGroupId() {
        return mAttachLinkGroupId;
    }

    public void setAttachLinkGroupId(String attachLinkGroupId) {
        mAttachLinkGroupId = attachLinkGroupId;
    }

    public String getAttachLinkDueDate() {
        return mAttachLinkDueDate;
    }

    public void setAttachLinkDueDate(String attachLinkDueDate) {
        mAttachLinkDueDate = attachLinkDueDate;
    }

    /**
     * The file attachments, inline ones included.
     */
    public Collection<Attach> getAttachList() {
        if (mAttachments == null) {
            mAttachments = new ArrayList<Attach>();
        }
        return mAttachments;
    }

    /**
     * The file attachments of the given disposition only (e.g. ATTACHMENT leaves out the inline
     * pictures), in the order of {@link #getAttachList()}.
     */
    public List<Attach> getAttachList(Attach.Disposition disposition) {
        List<Attach> result = new ArrayList<Attach>();
        for (Attach attach : getAttachList()) {
            if (attach.getDisposition() == disposition) {
                result.add(attach);
            }
        }
        return result;
    }

    /**
     * Also makes this content the parent of each attachment.
     */
    public void setAttachments(Collection<Attach> attachments) {
        mAttachments = attachments;
        for (Attach attach : getAttachList()) {
            attach.setMessageContent(this);
        }
        mHasInline = hasInlineAttaches();
    }

    public Collection<AttachCloud> getAttachmentsCloud() {
        if (mAttachmentsCloud == null) {
            mAttachmentsCloud = new ArrayList<AttachCloud>();
        }
        return mAttachmentsCloud;
    }

    public void setAttachmentsCloud(Collection<AttachCloud> attachmentsCloud) {
        mAttachmentsCloud = attachmentsCloud;
        for (AttachCloud attach : getAttachmentsCloud()) {
            attach.setMessageContent(this);
        }
    }

    public Collection<AttachLink> getAttachLinksList() {
        if (mAttachLinks == null) {
            mAttachLinks = new ArrayList<AttachLink>();
        }
        return mAttachLinks;
    }

    public void setAttachLinks(Collection<AttachLink> attachLinks) {
        mAttachLinks = attachLinks;
        for (AttachLink attach : getAttachLinksList()) {
            attach.setMessageContent(this);
        }
    }

    /**
     * The attachments shown as files: regular (not inline) attachments, cloud files and links.
     */
    public int getAttachCount() {
        int count = 0;
        for (Attach attach : getAttachList()) {
            if (attach.getDisposition() != Attach.Disposition.INLINE) {
                count++;
            }
        }
        return count + getAttachmentsCloud().size() + getAttachLinksList().size();
    }

    public boolean hasInlineAttaches() {
        for (Attach attach : getAttachList()) {
            if (attach.getDisposition() == Attach.Disposition.INLINE) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the HTML body loads images from the network; without a loaded body, as stored.
     */
    public boolean hasImages() {
        String html = !TextUtils.isEmpty(mFormattedBody) ? mFormattedBody : mBodyHtml;
        if (TextUtils.isEmpty(html)) {
            return mHasImages;
        }
        return new HtmlFormatter().format(html).hasRemoteImages();
    }

    /**
     * The number of addresses the message went to (to and copy).
     */
    public int getRecipientsCount() {
        return countAddresses(mTo) + countAddresses(mCc);
    }

    private static int countAddresses(String addresses) {
        if (TextUtils.isEmpty(addresses)) {
            return 0;
        }
        int count = 0;
        for (String address : addresses.split(",")) {
            if (!TextUtils.isEmpty(address.trim())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailMessageContent that = (MailMessageContent) o;
        return (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        return 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MailMessageContent{id=" + mId + ", account=" + mAccount + ", subject=" + mSubject
                + ", attaches=" + getAttachList().size() + "}";
    }
}
