/*
 * Builds new-mail parameters for a message addressed to the user's own login. Before the base
 * constructor copies the builder, an empty subject is filled in and the login is appended to the
 * recipients unless already present, so the builder itself is changed. The parcel constructor
 * skips this step and restores the stored values unchanged.
 */
package ru.pelraro.share;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.AttachmentFormFragment;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.util.email.EmailAddress;

public class MailToMyselfParameters extends NewMailParameters {

    public static final int MAX_ATTACH_SUBJECT_LENGTH = 50;

    public static final String ATTACH_SUBJECT_DELIMITER = "; ";
    public static final String ATTACH_SUBJECT_ELLIPSIZE_END = "...";

    public MailToMyselfParameters(Builder builder, Context context, String login) {
        super(builder
                .setSubject(buildSubject(context, builder))
                .setRecipients(resolveRecipients(builder, login)));
    }

    private static String buildSubject(Context context, Builder builder) {
        String subject = builder.getSubject();
        // An empty subject falls back to the attachment names joined by "; ", or to a string
        // resource when there are no attachments.
        if (TextUtils.isEmpty(subject)) {
            ArrayList<MailAttacheEntry> attachments = builder.getAttachments();
            if (attachments != null && !attachments.isEmpty()) {
                subject = TextUtils.join(ATTACH_SUBJECT_DELIMITER, toNameArray(attachments));
                if (subject.length() > MAX_ATTACH_SUBJECT_LENGTH) {
                    // A joined subject of 60 characters keeps its first 47 characters and gains
                    // "...", giving exactly 50.
                    subject = subject.subSequence(0, MAX_ATTACH_SUBJECT_LENGTH - ATTACH_SUBJECT_ELLIPSIZE_END.length()) + ATTACH_SUBJECT_ELLIPSIZE_END;
                }
            } else {
                subject = context.getString(R.string.mail_to_myself_subject);
            }
        }
        return subject;
    }

    private static String[] toNameArray(ArrayList<MailAttacheEntry> attachments) {
        String[] result = new String[attachments.size()];
        for (int i = 0; i < attachments.size(); i++) {
            result[i] = attachments.get(i).getFullName();
        }
        return result;
    }

    private static String[] resolveRecipients(Builder builder, String login) {
        String[] recipients = builder.getRecipients();
        if (!containsRecipient(recipients, login)) {
            recipients = appendRecipient(recipients, login);
        }
        return recipients;
    }

    private static boolean containsRecipient(String[] currentValue, String login) {
        if (currentValue == null || currentValue.length == 0) {
            return false;
        }
        // Each recipient string is parsed into an EmailAddress, and its email is compared with the
        // login ignoring case.
        final EmailAddress[] recipients = AttachmentFormFragment.toRecipients(currentValue);

        for (EmailAddress recipient : recipients) {
            if (recipient.getEmail().equalsIgnoreCase(login)) {
                return true;
            }
        }
        return false;
    }

    private static String[] appendRecipient(String[] currentValue, String login) {
        List<String> result = new ArrayList<>();
        if (currentValue != null) {
            result.addAll(Arrays.asList(currentValue));
        }
        // The login is wrapped in an EmailAddress with no other parts and added after the existing
        // recipients; a null array yields the login alone.
        result.add(new EmailAddress(null, login, null).toString());
        return result.toArray(new String[result.size()]);
    }

    public static final Creator<MailToMyselfParameters> CREATOR = new Creator<MailToMyselfParameters>() {

        @Override
        public MailToMyselfParameters createFromParcel(Parcel in) {
          return new MailToMyselfParameters(in);
        }

        @Override
        public MailToMyselfParameters[] newArray(int size) {
          return new MailToMyselfParameters[size];
        }
    };

    /**
     * Used by CREATOR; reads the fields in the base class's parcel order without recomputing the
     * subject or recipients.
     */
    private MailToMyselfParameters(Parcel parcel) {
        super(parcel);
    }
}
