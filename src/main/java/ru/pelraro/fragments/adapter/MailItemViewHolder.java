/*
 * Holds the views of one mail list row, looked up once from the row so binding does not search the
 * view tree again. The fields are package-private and final, and adapters in this package read
 * them directly.
 */
package ru.pelraro.fragments.adapter;

import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.view.MailItemTextView;

public class MailItemViewHolder {

    final TextView dateView;
    final MailItemTextView senderView;
    final MailItemTextView subjectView;
    final ImageView importantIcon;
    final ImageView flagIcon;
    final ImageView attachIcon;
    final ImageView unreadIcon;
    final ImageView forwardIcon;
    final ImageView replyIcon;
    final Checkable checkBox;
    final View checkboxView;

    public MailItemViewHolder(View item) {
        // A field is null when the row layout lacks its id, since findViewById returns null for a
        // missing id.
        this.dateView = (TextView) item.findViewById(R.id.date);
        this.senderView = (MailItemTextView) item.findViewById(R.id.sender);
        this.subjectView = (MailItemTextView) item.findViewById(R.id.subject);
        this.importantIcon = (ImageView) item.findViewById(R.id.important);
        this.flagIcon = (ImageView) item.findViewById(R.id.flag);
        this.attachIcon = (ImageView) item.findViewById(R.id.attach);
        this.unreadIcon = (ImageView) item.findViewById(R.id.unread);
        this.forwardIcon = (ImageView) item.findViewById(R.id.forward);
        this.replyIcon = (ImageView) item.findViewById(R.id.reply);
        // The same checkbox view is kept twice, as a Checkable for its checked state and as a
        // plain View for everything else.
        this.checkBox = (Checkable) item.findViewById(R.id.checkbox);
        this.checkboxView = item.findViewById(R.id.checkbox);
    }
}
