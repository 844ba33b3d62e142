/*
 * Models one mail message as an ORMLite table row, an Android Parcelable and a Serializable value.
 * The setters for subject, snippet, sender and recipients also refresh the matching search-index
 * columns built by SearchLocalCommand.toSearchIndex. The sender and recipient setters also rebuild
 * ParsedAddress objects that are never stored. Rows are unique per server id and account pair,
 * while a separate generated integer serves as the local key. writeToParcel and the Parcel
 * constructor must keep the same field order, and mapFrom copies the stored fields plus the parsed
 * addresses from one instance onto another.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MarkableMailCommand;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.impl.UriMapper;

/**
 * The table name matches TABLE_NAME further down. Equality and hashing compare field values, while
 * compareTo orders by server id alone.
 */
@DatabaseTable( tableName = "mail_message" )
public class MailMessage implements Parcelable, Serializable, Comparable<MailMessage>,
        MarkableMailCommand, EntityMapper<MailMessage>, MailItem<String> {

    private static final long serialVersionUID = -5452403382760463214L;

    public static final String COL_NAME_SNIPPET = "snippet";

    /**
     * Local key generated by the database in column "id". It is distinct from column "_id", which
     * holds the server id string in mId.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int _id;

    public static final String COL_NAME_PRIORITY = "priority";

    /**
     * Server id. Together with accountName it forms a unique combination, so the same server id
     * may appear once per account.
     */
    @DatabaseField(columnName = "_id", dataType = DataType.STRING, uniqueCombo = true)
    private String mId;
    @DatabaseField(columnName = "account", uniqueCombo = true)
    private String accountName;
    @DatabaseField(columnName = "is_flagged")
    private boolean mIsFlagged;
    @DatabaseField(columnName = "has_attach")
    private boolean mHasAttaches;
    @DatabaseField(columnName = "is_new")
    private boolean mIsNew;
    @DatabaseField(columnName = "is_forwarded")
    private boolean mIsForwarded;
    @DatabaseField(columnName = "is_replied")
    private boolean mIsReplied;

    public static final String COL_NAME_AUTHOR = "author";

    /**
     * Still persisted, parceled, copied by mapFrom and included in equals and hashCode, so its
     * value still affects equality.
     */
    @DatabaseField(columnName = "author")
    @Deprecated
    private String mAuthor;
    public static final String COL_NAME_THEME = "theme";

    @DatabaseField(columnName = "theme")
    private String mSubject;
    public static final String COL_NAME_THEME_INDEX = "theme_index";

    @DatabaseField(columnName = "theme_index")
    private String mSubjectIndex;
    public static final String COL_NAME_SNIPPET_INDEX = "snippet_index";

    @DatabaseField(columnName = "snippet")
    private String mSnippet;
    @DatabaseField(columnName = "snippet_index")
    private String mSnippetIndex;

    public static final String COL_NAME_DATE = "letter_date";

    @DatabaseField(columnName = "letter_date")
    private String mLetterDate;
    public static final String COL_NAME_DATE_SERV = "date";

    @DatabaseField(columnName = "date", dataType = DataType.DATE_LONG)
    private Date mDate;

    public static final String COL_NAME_FROM_FULL="from_full";
    public static final String COL_NAME_FROM_FULL_INDEX = "from_full_index";

    /**
     * useGetSet makes ORMLite go through getTo and setTo, so loading a row also rebuilds
     * mToFullIndex and mParsedTo from the stored text.
     */
    @DatabaseField(columnName = "to_full", useGetSet = true)
    private String to;
    /**
     * As with to, loading through setFrom refreshes mFromFullIndex and mParsedFrom.
     */
    @DatabaseField(columnName = "from_full", useGetSet = true)
    private String from;
    @DatabaseField(columnName = "from_full_index")
    private String mFromFullIndex;
    @DatabaseField(columnName = "to_full_index")
    private String mToFullIndex;
    @DatabaseField(columnName = "priority", dataType = DataType.ENUM_STRING)
    private MailPriority mPriority;
    /**
     * Derived from from and to by their setters and not stored as columns. mapFrom shares these
     * instances instead of building new ones.
     */
    private ParsedAddress mParsedFrom;
    private ParsedAddress mParsedTo;
    /**
     * Used by getTrimmedValue; the appended "..." makes the longest stored subject 1003
     * characters.
     */
    public static final int MAX_SUBJECT_LENGTH = 1000;
    public static final String COL_NAME_HAS_CONTENT = "has_content";
    public static final String COL_NAME_MAIL_THREAD = "mail_thread_id";

    @DatabaseField(columnName = "has_content")
    private boolean mHasContent;
    @DatabaseField(columnName = "mail_thread_id")
    private String mMailThreadId;
    /**
     * Not a database column; it moves only through the Parcel and mapFrom.
     */
    private MailboxSearch mMailboxSearch;

    public void setHasContent( final boolean hasContent ) {
        mHasContent = hasContent;
    }

    public boolean hasContent() {
        return mHasContent;
    }

    /**
     * Boxed from a primitive int, so a message that was never saved reports 0 rather than null.
     */
    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId( Integer id ) {
        this._id = id;
    }

    /**
     * Keeps list order and size; a message without a server id contributes a null entry.
     */
    public static List<String> extractIds( final List<MailMessage> emails ) {
        List<String> ids = new ArrayList<String>( emails.size() );
        for ( final MailMessage email : emails ) {
            ids.add( email.getId() );
        }
        return ids;
    }

    /**
     * Drops everything from the last space onward, so "the quick bro" becomes "the quick". A null
     * string, or one with no space, is returned unchanged.
     */
    private String trimLastSpace( final String string ) {
        String result = string;
        if ( result != null ) {
            final int lastSpaceIndex = result.lastIndexOf( " " );
            if ( lastSpaceIndex != -1 ) {
                result = result.substring( 0, lastSpaceIndex );
            }
        }
        return result;
    }

    /**
     * Values longer than MAX_SUBJECT_LENGTH keep their first 1000 characters and get "..."
     * appended, so a 1500-character subject becomes 1003 characters. Shorter or null values pass
     * through.
     */
    private String getTrimmedValue( final String value ) {
        String result = value;
        if ( result != null && result.length() > MAX_SUBJECT_LENGTH ) {
            result = result.substring( 0, MAX_SUBJECT_LENGTH ) + "...";
        }
        return result;
    }

    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_IS_FLAGGED = "is_flagged";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_IS_NEW = "is_new";
    public static final String COL_NAME_IS_FORWARDED = "is_forwarded";
    public static final String COL_NAME_IS_REPLIED = "is_replied";

    public static final String COL_NAME_TO_FULL = "to_full";
    public static final String COL_NAME_TO_FULL_INDEX = "to_full_index";

    @Override
    public boolean hasAttach() {
        return mHasAttaches;
    }

    public void setHasAttaches( boolean hasAttaches ) {
        this.mHasAttaches = hasAttaches;
    }

    @Deprecated
    public String getAuthor() {
        return mAuthor;
    }

    @Deprecated
    public void setAuthor( final String author ) {
        mAuthor = author;
    }

    @Override
    public Date getDate() {
        // defensive copying of date to avoid bad mutations
        long time;
        // When no date is set the result is a Date at time 0, not null.
        if (mDate != null) {
            time = mDate.getTime();
        } else {
            time = 0L;
        }
        return new Date( time );
    }

    /**
     * The date must be non-null, since its time is read directly.
     */
    public void setDate( final Date date ) {
        // emulate encapsulation as date is mutable - i.e. defensive copying of date when it is set.
        mDate = new Date( date.getTime() );
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Returns email subject.
     */
    @Override
    public String getSubject() {
        return mSubject;
    }

    /**
     * The index is computed from the already trimmed subject, so search sees at most the first
     * 1000 characters plus the "..." suffix.
     */
    public void setSubject( final String subject ) {
        mSubject = getTrimmedValue( subject );
        mSubjectIndex = SearchLocalCommand.toSearchIndex( mSubject );
    }

    @Override
    public boolean isFlagged() {
        return mIsFlagged;
    }

    @Override
    public boolean isForwarded() {
        return mIsForwarded;
    }

    /**
     * Backed by the is_new column; there is no separate read flag.
     */
    @Override
    public boolean isUnread() {
        return mIsNew;
    }

    @Override
    public boolean isReplied() {
        return mIsReplied;
    }

    /**
     * Combines field hashes with the usual multiply-by-31 pattern. Booleans add 1231 or 1237, and
     * the long folder id is folded into an int by XOR of its halves. It covers the same fields
     * that equals compares, so equal messages hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        hash = prime * hash + ( ( accountName == null ) ? 0 : accountName.hashCode() );
        hash = prime * hash + ( ( mAuthor == null ) ? 0 : mAuthor.hashCode() );
        hash = prime * hash + ( ( mDate == null ) ? 0 : mDate.hashCode() );
        hash = prime * hash + ( mHasAttaches ? 1231 : 1237 );
        hash = prime * hash + ( ( from == null ) ? 0 : from.hashCode() );
        hash = prime * hash + ( ( mId == null ) ? 0 : mId.hashCode() );
        hash = prime * hash + ( mIsFlagged ? 1231 : 1237 );
        hash = prime * hash + ( mIsForwarded ? 1231 : 1237 );
        hash = prime * hash + ( mIsNew ? 1231 : 1237 );
        hash = prime * hash + ( mIsReplied ? 1231 : 1237 );
        hash = prime * hash + ( ( mLetterDate == null ) ? 0 : mLetterDate.hashCode() );
        // same as (int)(folderId ^ (folderId >>> 32))
        hash = prime * hash + (int)( mFolder ^ ( mFolder >>> 32 ) );
        hash = prime * hash + ( ( mPriority != null ) ? mPriority.hashCode() : 0 );
        hash = prime * hash + ( ( getSubject() == null ) ? 0 : getSubject().hashCode() );
        hash = prime * hash + ( ( mMailThreadId != null ) ? mMailThreadId.hashCode() : 0 );
        hash = prime * hash + ( ( mLocalChangesBitmask ^ ( mLocalChangesBitmask >>> 31 ) ) );
        return hash;
    }

    /**
     * Compares the same stored fields as hashCode. Two messages that differ only in to, snippet,
     * index columns, mHasContent, generated id or mMailboxSearch still count as equal.
     */
    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( ! (obj instanceof MailMessage) )
            return false;
        MailMessage other = (MailMessage)obj;
        if ( accountName == null ) {
            if ( other.accountName != null )
                return false;
        } else if ( !accountName.equals( other.accountName ) ) {
            return false;
        }
        if ( mAuthor == null ) {
            if ( other.mAuthor != null )
                return false;
        } else if ( !mAuthor.equals( other.mAuthor ) ) {
            return false;
        }
        if ( mDate == null ) {
            if ( other.mDate != null )
                return false;
        } else if ( !mDate.equals( other.mDate ) ) {
            return false;
        }
        if ( mHasAttaches != other.mHasAttaches )
            return false;
        if ( mFolder != other.mFolder )
            return false;
        if ( from == null ) {
            if ( other.from != null )
                return false;
        } else if ( !from.equals( other.from ) ) {
            return false;
        }
        if ( mMailThreadId == null ) {
            if ( other.mMailThreadId != null )
                return false;
        } else if ( !mMailThreadId.equals( other.mMailThreadId ) ) {
            return false;
        }
        if ( mId == null ) {
            if ( other.mId != null )
                return false;
        } else if ( !mId.equals( other.mId ) ) {
            return false;
        }
        if ( mIsFlagged != other.mIsFlagged )
            return false;
        if ( mIsForwarded != other.mIsForwarded )
            return false;
        if ( mIsNew != other.mIsNew )
            return false;
        if ( mIsReplied != other.mIsReplied )
            return false;
        if ( mLetterDate == null ) {
            if ( other.mLetterDate != null )
                return false;
        } else if ( !mLetterDate.equals( other.mLetterDate ) ) {
            return false;
        }
        if ( mPriority != other.mPriority )
            return false;
        if ( mSubject == null ) {
            if ( other.getSubject() != null )
                return false;
        } else if ( !getSubject().equals( other.getSubject() ) ) {
            return false;
        }
        if ( getLocalChangesBitmask() != other.getLocalChangesBitmask() ) {
            return false;
        }
        return true;
    }

    @Override
    public void setFlagged( boolean isFlagged ) {
        mIsFlagged = isFlagged;
    }

    @Override
    public void setUnread( boolean isNew ) {
        mIsNew = isNew;
    }

    public void setForwarded( boolean isForwarded ) {
        mIsForwarded = isForwarded;
    }

    public void setReplied( boolean isReplied ) {
        mIsReplied = isReplied;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName( String accountName ) {
        this.accountName = accountName;
    }

    /**
     * Uses the literal account segment "any" in place of a real account name.
     */
    public static Uri getContentUri() {
        return getContentUri( "any" );
    }

    /**
     * Produces CONTENT_URI followed by "/<accountName>/mail".
     */
    public static Uri getContentUri( String accountName ) {
        return Uri.withAppendedPath( CONTENT_URI, accountName + "/" + CONTENT_URI_PATH );
    }

    /**
     * Unlike the String overload, this one appends the numeric id to the folder URI from UriMapper
     * rather than to the mail URI.
     */
    public static Uri getContentUri( String accountName, long id ) {
        return ContentUris.withAppendedId( UriMapper.getFolderContentUri( accountName ), id );
    }

    /**
     * The result is the account's mail URI with the id as one more path segment. For account
     * "work" and id "42" it ends in "/account/work/mail/42".
     */
    public static Uri getContentUri( String accountName, String id ) {
        return Uri.withAppendedPath( getContentUri( accountName ), id );
    }

    @Override
    public void setId( String id ) {
        mId = id;
    }

    static final String CONTENT_URI_PATH = "mail";
    /**
     * The MIME type of a directory of mail messages.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.gmail.google.mail.app.content.mail_message";

    /**
     * The MIME type of a single mail message.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.gmail.google.mail.app.content.mail_message";
    private static final Uri CONTENT_URI = Uri.parse( "content://gmail.google.mail.app.content/account" );

    /**
     * Delegates to the package-private Parcel constructor, which reads fields back in
     * writeToParcel's order.
     */
    public static final Creator<MailMessage> CREATOR = new Creator<MailMessage>() {
        @Override
        public MailMessage createFromParcel( Parcel source ) {
            return new MailMessage( source );
        }

        @Override
        public MailMessage[] newArray( int size ) {
            return new MailMessage[size];
        }
    };

    /**
     * Includes only the server id, the subject and the raw date.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append( "MailMessage{" );
        builder.append( "mId='" ).append( mId ).append( '\'' );
        builder.append( ", mSubject='" ).append( mSubject ).append( '\'' );
        builder.append( ", mDate=" ).append( mDate );
        builder.append( '}' );
        return builder.toString();
    }

    /**
     * Orders by server id in reverse string order. For ids "9" and "10", "10".compareTo("9") is
     * negative, so "9" comes before "10" because ids compare as text. A null id on either side
     * raises NullPointerException, which is rethrown wrapped with the argument's metadata.
     */
    @Override
    public int compareTo( MailMessage another ) {
        try {
            return another.getId().compareTo( getId() );
        } catch ( NullPointerException npe ) {
            throw new NonComparableMessageException( npe, another.getMetaData() );
        }
    }

    /**
     * The column is literally named "mFolder", matching the field name rather than the snake-case
     * style of the other columns.
     */
    public static final String COL_NAME_FOLDER_ID = "mFolder";
    @DatabaseField( columnName = COL_NAME_FOLDER_ID )
    private long mFolder;

    @Override
    public long getFolderId() {
        return mFolder;
    }

    public void setFolderId( long folder ) {
        mFolder = folder;
    }

    @Override
    public String getSnippet() {
        return mSnippet;

    }

    /**
     * The snippet is stored in full, but its index is built after trimLastSpace drops the final
     * word.
     */
    public void setSnippet( final String snippet ) {
        mSnippet = snippet;
        mSnippetIndex = SearchLocalCommand.toSearchIndex( trimLastSpace( mSnippet ) );
    }

    @Override
    public MailPriority getPriority() {
        return mPriority;
    }

    /**
     * Tells the mark command which column holds the flag state.
     */
    @Override
    public String getFlagMarkableFieldName() {
        return COL_NAME_IS_FLAGGED;
    }

    /**
     * Read state lives in is_new, so marking a message read or unread writes that column.
     */
    @Override
    public String getReadMarkableFieldName() {
        return COL_NAME_IS_NEW;
    }

    public void setPriority( MailPriority mPriority ) {
        this.mPriority = mPriority;
    }

    @Override
    public ParsedAddress getParsedFrom() {
        return mParsedFrom;
    }

    /**
     * A null argument still builds a ParsedAddress from null, and the index is computed from the
     * raw string.
     */
    public void setFrom( String from ) {
        this.from = from;
        mFromFullIndex = SearchLocalCommand.toSearchIndex( from );
        mParsedFrom = new ParsedAddress( this.from );
    }

    @Override
    public ParsedAddress getParsedTo() {
        return mParsedTo;
    }

    public void setTo( String to ) {
        this.to = to;
        mToFullIndex = SearchLocalCommand.toSearchIndex( to );
        mParsedTo = new ParsedAddress( this.to );
    }

    public int getLocalChangesBitmask() {
        return mLocalChangesBitmask;
    }

    public void setLocalChangesBitmask( int mLocalChangesBitmask ) {
        this.mLocalChangesBitmask = mLocalChangesBitmask;
    }

    public void setMailThreadId( String mailThreadId ) {
        mMailThreadId = mailThreadId;
    }

    public String getMailThreadId() {
        return mMailThreadId;
    }

    @Override
    public String getTo() {
        return to;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is a contract with the Parcel constructor, so a new field must be written
     * and read at the same position. Booleans go as single bytes, a missing date as -1, and a
     * missing priority as -1, otherwise as its ordinal. mMetaData and the parsed addresses are not
     * written.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeInt( _id );
        dest.writeString( mId );
        dest.writeString( accountName );
        dest.writeByte( mIsFlagged ? (byte) 1 : 0 );
        dest.writeByte( mHasAttaches ? (byte) 1 : 0 );
        dest.writeByte( mIsNew ? (byte) 1 : 0 );
        dest.writeByte( mIsForwarded ? (byte) 1 : 0 );
        dest.writeByte( mIsReplied ? (byte) 1 : 0 );
        dest.writeString( mAuthor );
        dest.writeString( mSubject );
        dest.writeString( mSubjectIndex );
        dest.writeString( mSnippet );
        dest.writeString( mSnippetIndex );
        dest.writeString( mLetterDate );
        dest.writeLong( mDate != null ? mDate.getTime() : -1L );
        dest.writeString( from );
        dest.writeString( mFromFullIndex );
        dest.writeString( to );
        dest.writeString( mToFullIndex );
        // The ordinal ties parcel data to the declaration order of MailPriority, so reordering its
        // constants changes which priority reads back.
        dest.writeInt( mPriority == null ? -1 : mPriority.ordinal() );
        dest.writeByte( mHasContent ? (byte)1 : 0 );
        dest.writeLong( mFolder );
        dest.writeInt( mLocalChangesBitmask );
        dest.writeString( mMailThreadId );
        dest.writeParcelable( mMailboxSearch, 0 );
    }

    /**
     * Parsed addresses start as ParsedAddress objects built from null, so getParsedFrom and
     * getParsedTo return an object before any setter runs.
     */
    public MailMessage() {
        mLocalChangesBitmask = 0;
        mParsedFrom = new ParsedAddress( null );
        mParsedTo = new ParsedAddress( null );
    }

    /**
     * Reads in exactly the order writeToParcel wrote. It builds mMetaData such as "{from
     * PARCELABLE},server_id = 42; db_id = 7;" for server id 42 and local id 7.
     */
    MailMessage( Parcel in ) {
        mLocalChangesBitmask = 0;
        _id = in.readInt();
        mId = in.readString();
        mMetaData = "{from PARCELABLE}," + "server_id = " + mId + "; db_id = " + _id + ";";
        accountName = in.readString();
        mIsFlagged = in.readByte() != 0;
        mHasAttaches = in.readByte() != 0;
        mIsNew = in.readByte() != 0;
        mIsForwarded = in.readByte() != 0;
        mIsReplied = in.readByte() != 0;
        mAuthor = in.readString();
        mSubject = in.readString();
        mSubjectIndex = in.readString();
        mSnippet = in.readString();
        mSnippetIndex = in.readString();
        mLetterDate = in.readString();
        long datePrimitiveLong = in.readLong();
        mDate = datePrimitiveLong == -1 ? null : new Date( datePrimitiveLong );
        // setFrom rebuilds mParsedFrom, then the next read replaces the index it computed with the
        // parceled one. The same happens for the recipient below.
        setFrom( in.readString() );
        mFromFullIndex = in.readString();
        setTo( in.readString() );
        mToFullIndex = in.readString();
        int priorityPrimitiveInt = in.readInt();
        mPriority = priorityPrimitiveInt == -1 ? null : MailPriority.values()[priorityPrimitiveInt];
        mHasContent = in.readByte() != 0;
        mFolder = in.readLong();
        mLocalChangesBitmask = in.readInt();
        mMailThreadId = in.readString();
        // MailboxSearch's class loader is passed so the nested Parcelable can be instantiated.
        mMailboxSearch = in.readParcelable( MailboxSearch.class.getClassLoader() );
    }

    public MailboxSearch getMailboxSearch() {
        return mMailboxSearch;
    }

    public void setMailboxSearch( final MailboxSearch mailboxSearch ) {
        mMailboxSearch = mailboxSearch;
    }

    /**
     * Thrown by compareTo when a server id is null. It carries the original exception and the
     * metadata of the message passed to compareTo.
     */
    private static class NonComparableMessageException extends RuntimeException {

        private static final long serialVersionUID = -3111472158066110531L;

        private final RuntimeException mCause;

        private String mMetaData;

        private NonComparableMessageException( @NonNull RuntimeException cause, String metaData ) {
            mCause = cause;
            mMetaData = metaData;
        }

        /**
         * The text combines the class, the wrapped exception's message and the metadata.
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append( String.valueOf( NonComparableMessageException.class ) );
            builder.append( " Cause : " ).append( mCause.getMessage() );
            builder.append( " MetaData : " ).append( mMetaData );
            return builder.toString();
        }

    }

    /**
     * Returns an empty message whose metadata records its null server id and zero local id, namely
     * "{from STUB},server_id = null; db_id = 0;".
     */
    public static MailMessage stub() {
        final MailMessage stub = new MailMessage();
        final String metaData = "{from STUB}," + "server_id = " + stub.getId() + "; db_id = " + stub.getGeneratedId() + ";";
        stub.setMetaData( metaData );
        return stub;
    }

    public static final String COL_NAME_LOCAL_CHANGES_BITMASK = "changes";
    @Deprecated
    public static final String COL_NAME_CONTENT = "content";

    public static final String TABLE_NAME = "mail_message";
    /**
     * Stored as column "changes", the value of COL_NAME_LOCAL_CHANGES_BITMASK. It is parceled,
     * copied by mapFrom and compared in equals.
     */
    @DatabaseField(columnName = "changes")
    private int mLocalChangesBitmask;
    /**
     * Transient and without a database column, so it survives neither Java serialization nor the
     * database. Within this class only the Parcel constructor and stub() set it.
     */
    private transient String mMetaData;

    @Override
    public String getMailMessageId() {
        return getId();
    }

    public String getLetterDate() {
        return mLetterDate;
    }

    public void setLetterDate( String letterDate ) {
        this.mLetterDate = letterDate;
    }

    /**
     * Package-private accessors for the index columns filled by the setters above.
     */
    String getSnippetIndex() {
        return mSnippetIndex;
    }

    String getSubjectIndex() {
        return mSubjectIndex;
    }

    String getFromFullIndex() {
        return mFromFullIndex;
    }

    String getToFullIndex() {
        return mToFullIndex;
    }

    public void setMetaData( final String metaData ) {
        mMetaData = metaData;
    }

    public String getMetaData() {
        return mMetaData;
    }

    /**
     * Overwrites copy with entity's values, including _id, so copy ends up describing the same
     * row. The date is copied into a new Date, while both parsed addresses are shared references.
     * mMailboxSearch is taken from entity only when set there; otherwise copy keeps its own.
     */
    @Override
    public void mapFrom( final MailMessage entity, final MailMessage copy ) {
        copy._id = entity.getGeneratedId();
        copy.mId = entity.getId();
        copy.accountName = entity.getAccountName();
        copy.mIsFlagged = entity.isFlagged();
        copy.mHasAttaches = entity.hasAttach();
        copy.mIsNew = entity.isUnread();
        copy.mIsForwarded = entity.isForwarded();
        copy.mIsReplied = entity.isReplied();
        copy.mAuthor = entity.getAuthor();
        copy.mSubject = entity.mSubject;
        copy.mSubjectIndex = entity.mSubjectIndex;
        copy.mSnippet = entity.mSnippet;
        copy.mSnippetIndex = entity.mSnippetIndex;
        copy.from = entity.from;
        copy.mParsedFrom = entity.mParsedFrom;
        copy.mFromFullIndex = entity.mFromFullIndex;
        copy.to = entity.to;
        copy.mParsedTo = entity.mParsedTo;
        copy.mToFullIndex = entity.mToFullIndex;
        copy.mLetterDate = entity.mLetterDate;
        // The null check keeps a missing date null, since getDate alone would turn it into a Date
        // at time 0.
        copy.mDate = entity.mDate == null ? null : entity.getDate();
        copy.mPriority = entity.getPriority();
        copy.mHasContent = entity.hasContent();
        copy.mFolder = entity.getFolderId();
        copy.mLocalChangesBitmask = entity.getLocalChangesBitmask();
        copy.mMailThreadId = entity.getMailThreadId();
        copy.mMailboxSearch = ( entity.mMailboxSearch == null ? copy.mMailboxSearch : entity.mMailboxSearch );
    }

}
