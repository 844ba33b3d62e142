package ru.pelraro.util.email;

import android.text.TextUtils;

/**
 * One address of a mail header: the person's name, the e-mail and an optional comment, written
 * back as "Name" &lt;e-mail&gt; (comment).
 */
public class EmailAddress {
    private String mName;
    private String mEmail;
    private String mComment;

    public EmailAddress(String name, String email, String comment) {
        mName = name;
        mEmail = email;
        mComment = comment;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * @return the e-mail part of the address.
     */
    public String getAddress() {
        return mEmail;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    /**
     * @return the name to show: the person's name, else the comment, else the e-mail.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(mName)) {
            return mName;
        }
        if (!TextUtils.isEmpty(mComment)) {
            return mComment;
        }
        return mEmail;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String email = mEmail == null ? "" : mEmail;
        if (TextUtils.isEmpty(mName)) {
            builder.append(email);
        } else {
            builder.append('"').append(mName.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\" <").append(email).append('>');
        }
        if (!TextUtils.isEmpty(mComment)) {
            builder.append(" (").append(mComment.replace("(", "").replace(")", "")).append(')');
        }
        return builder.toString();
    }
}
