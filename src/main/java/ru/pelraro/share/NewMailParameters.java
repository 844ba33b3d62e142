/*
 * Holds the fields of a new mail to compose: message id, body, subject, attachments, To, Cc and
 * Bcc lists, and header info. It is built once through its Builder and passed between components
 * as a Parcelable. The Builder's setters ignore null for text and address arrays, so defaults
 * survive, and address arrays are copied both on set and on read. writeToParcel and the parcel
 * constructor must keep the same field order.
 */
package ru.pelraro.share;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailAttacheEntry;

public class NewMailParameters implements Parcelable, Serializable {

    private static final long serialVersionUID = -6757447816877191413L;

    private final String messageId;
    private final String body;
    private final String subject;
    private final ArrayList<MailAttacheEntry> attachments;
    private final String[] recipients;
    private final String[] cc;
    private final String[] bcc;
    private final MailViewFragment.HeaderInfo<?> headerInfo;

    /**
     * Not final and not written to the parcel, so an unparceled copy has null here.
     */
    private Exception parsingException;

    public static class Builder {
        /**
         * Text fields default to empty strings, and because the setters ignore null, body and
         * subject of a built object are never null.
         */
        private String messageId = "";
        private String body = "";
        private String subject = "";
        /**
         * Attachments default to an empty list, but setAttachments stores its argument as given,
         * null included, and does not copy it.
         */
        private ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        /**
         * Address arrays stay null until set with a non-null array, so null from getTo, getCc or
         * getBcc means the array was never set.
         */
        private String[] recipients;
        private String[] cc;
        private String[] bcc;
        private MailViewFragment.HeaderInfo<?> headerInfo;
        private Exception parsingException;


        public Builder setParsingException(Exception e) {
            this.parsingException = e;
            return this;
        }

        public Builder setHeaderInfo(MailViewFragment.HeaderInfo<?> info) {
            this.headerInfo = info;
            return this;
        }

        public Builder setBody(CharSequence body) {
            if (body != null) {
                this.body = body.toString();
            }
            return this;
        }

        public Builder setSubject(CharSequence subject) {
            if (subject != null) {
                this.subject = subject.toString();
            }

            return this;
        }

        public Builder setAttachments(ArrayList<MailAttacheEntry> attachments) {
            this.attachments = attachments;
            return this;
        }

        public Builder setRecipients(String[] recipients) {
            if (recipients != null) {
                // Copies the array so later changes by the caller don't reach the builder.
                this.recipients = Arrays.copyOf(recipients, recipients.length);
            }

            return this;
        }

        public Builder setCc(String[] cc) {
            if (cc != null) {
                this.cc = Arrays.copyOf(cc, cc.length);
            }

            return this;
        }

        public Builder setBcc(String[] bcc) {
            if (bcc != null) {
                this.bcc = Arrays.copyOf(bcc, bcc.length);
            }

            return this;
        }

        /**
         * Package-private reads used by MailToMyselfParameters to fill in the subject and
         * recipients before building.
         */
        ArrayList<MailAttacheEntry> getAttachments() {
            return attachments;
        }

        String getSubject() {
            return subject;
        }

        String[] getRecipients() {
            return recipients;
        }

        public NewMailParameters build() {
            return new NewMailParameters(this);
        }
    }

    public static final Parcelable.Creator<NewMailParameters> CREATOR = new Creator<NewMailParameters>() {

        @Override
        public NewMailParameters createFromParcel(Parcel in) {
          return new NewMailParameters(in);
        }

        @Override
        public NewMailParameters[] newArray(int size) {
          return new NewMailParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(messageId);
        out.writeString(body);
        out.writeString(subject);
        out.writeList(attachments);
        // A presence byte comes before each address array so that null stays distinct from an
        // empty array; the parcel constructor reads the same byte, then the length, then the
        // array, in this order.
        out.writeByte((byte)(recipients != null ? 1 : 0));
        if (recipients != null) {
            out.writeInt(recipients.length);
            out.writeStringArray(recipients);
        }
        out.writeByte((byte)(cc != null ? 1 : 0));
        if (cc != null) {
            out.writeInt(cc.length);
            out.writeStringArray(cc);
        }
        out.writeByte((byte)(bcc != null ? 1 : 0));
        if (bcc != null) {
            out.writeInt(bcc.length);
            out.writeStringArray(bcc);
        }
        out.writeParcelable(headerInfo, flags);
    }

    protected NewMailParameters(Builder builder) {
        this.messageId = builder.messageId;
        this.body = builder.body;
        this.subject = builder.subject;
        this.attachments = builder.attachments;
        this.recipients = builder.recipients;
        this.cc = builder.cc;
        this.bcc = builder.bcc;
        this.headerInfo = builder.headerInfo;
        this.parsingException = builder.parsingException;
    }

    protected NewMailParameters(Parcel in) {
        this.messageId = in.readString();
        this.body = in.readString();
        this.subject = in.readString();
        // readList fills a fresh list, so attachments are never null after unparceling.
        this.attachments = new ArrayList<>();
        in.readList(this.attachments, MailAttacheEntry.class.getClassLoader());
        boolean hasExtra = in.readByte() == 1;
        if (hasExtra) {
            // The length is read first to size the array that readStringArray fills.
            this.recipients = new String[in.readInt()];
            in.readStringArray(this.recipients);
        } else {
            this.recipients = null;
        }
        hasExtra = in.readByte() == 1;
        if (hasExtra) {
            this.cc = new String[in.readInt()];
            in.readStringArray(this.cc);
        } else {
            this.cc = null;
        }
        hasExtra = in.readByte() == 1;
        if (hasExtra) {
            this.bcc = new String[in.readInt()];
            in.readStringArray(this.bcc);
        } else {
            this.bcc = null;
        }
        // Header info is read back with its own class's loader, matching writeParcelable in
        // writeToParcel.
        headerInfo = (MailViewFragment.HeaderInfo<?>) in.readParcelable(MailViewFragment.HeaderInfo.class.getClassLoader());
    }

    public Exception getParsingException() {
        return parsingException;
    }

    public MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    public String getMessageId() {
        return messageId;
    }

    public CharSequence getBody() {
        return body;
    }

    public String getSubject() {
        return subject;
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    /**
     * Returns a copy so callers can't change the stored recipients; null when never set.
     */
    public String[] getTo() {
        return recipients != null ? Arrays.copyOf(recipients, recipients.length) : null;
    }

    public String[] getCc() {
        return cc != null ? Arrays.copyOf(cc, cc.length) : null;
    }

    public String[] getBcc() {
        return bcc != null ? Arrays.copyOf(bcc, bcc.length) : null;
    }

    @Override
    public String toString() {
        // Only the To list appears among the addresses; Cc, Bcc and header info are left out.
        return "NewMailParameters [messageId=" + messageId + ", body=" + body + ", subject=" + subject + ", attachments=" + attachments + ", to=" + Arrays.toString(recipients) + "]";
    }
}
