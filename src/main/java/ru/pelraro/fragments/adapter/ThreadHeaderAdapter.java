/*
 * Supplies exactly one header row for a thread view, showing the thread's subject with unread,
 * flag and overflow controls. The row's state comes from a MailThreadRepresentation that can be
 * replaced. An enabled flag switches all three controls on or off, and both of these setters
 * rebind the row. Click listeners are kept on the adapter but attached only when a holder is
 * constructed, so they must be set before the RecyclerView creates the header.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.uikit.view.CheckableImageView;

public class ThreadHeaderAdapter extends RecyclerView.Adapter<ThreadHeaderAdapter.ThreadHeaderViewHolder> {

    private final LayoutInflater inflater;

    /**
     * Used for the empty-subject fallback string and for loading the icon drawables in the holder.
     */
    private Context context;

    private MailThreadRepresentation threadRepresentation;

    private View.OnClickListener unreadClickListener;
    private View.OnClickListener flagClickListener;
    private View.OnClickListener overflowClickListener;

    /**
     * Starts true; it is applied to the unread, flag and overflow views on every bind.
     */
    private boolean enabled = true;

    public ThreadHeaderAdapter(Context context, MailThreadRepresentation representation) {
        this.context = context;
        this.threadRepresentation = representation;
        this.inflater = LayoutInflater.from(context);
    }

    public void setThreadRepresentation(MailThreadRepresentation threadRepresentation) {
        this.threadRepresentation = threadRepresentation;
        // Rebinds the single row; an existing holder is reused, so click listeners are not
        // attached again.
        notifyDataSetChanged();

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Read only in the holder constructor, so a holder that already exists keeps whatever listener
     * was set when it was built.
     */
    public void setUnreadClickListener(View.OnClickListener unreadClickListener) {
        this.unreadClickListener = unreadClickListener;
    }

    public void setFlagClickListener(View.OnClickListener flagClickListener) {
        this.flagClickListener = flagClickListener;
    }

    public void setOverflowClickListener(View.OnClickListener overflowClickListener) {
        this.overflowClickListener = overflowClickListener;
    }

    public ThreadHeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching the view to the parent, so the RecyclerView can add the view
        // itself.
        return new ThreadHeaderViewHolder((ViewGroup) inflater.inflate(R.layout.thread_mail_list_header, parent, false));
    }

    public MailThreadRepresentation getThreadRepresentation() {
        return threadRepresentation;
    }

    public void bindHeader(ThreadHeaderViewHolder holder, int position) {
        holder.flagView.setChecked(threadRepresentation.isFlagged());
        holder.unreadView.setChecked(threadRepresentation.isUnread());
        // A null or empty subject falls back to the localized empty-subject string.
        String subject = TextUtils.isEmpty(threadRepresentation.getSubject()) ? context.getString(R.string.mailbox_mailmessage_empty_subject) : threadRepresentation.getSubject();
        holder.subjectView.setText(subject);

        // The checked states above are still bound while disabled; only interaction is switched
        // off.
        holder.flagView.setEnabled(enabled);
        holder.unreadView.setEnabled(enabled);
        holder.overflowView.setEnabled(enabled);

    }

    @Override
    public void onBindViewHolder(ThreadHeaderViewHolder holder, int position) {
        bindHeader(holder, position);
    }

    @Override
    public ThreadHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHeaderViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // Always one row: the header.
        return 1;
    }

    /**
     * An inner, non-static class, so its constructor can read the adapter's context and the
     * current listener fields.
     */
    public class ThreadHeaderViewHolder extends RecyclerView.ViewHolder implements SelectionListener {

        private final CheckableImageView unreadView;
        private final CheckableImageView flagView;
        private final CheckableImageView overflowView;
        private final TextView subjectView;

        private int firstVisiblePosition;
        private int lastVisiblePosition;

        public ThreadHeaderViewHolder(ViewGroup v) {
            super(v);
            unreadView = (CheckableImageView) v.findViewById(R.id.thread_header_unread);
            // The icons come from MailViewFragment helpers that use the adapter's resources; the
            // overflow view gets no drawable here.
            unreadView.setImageDrawable(MailViewFragment.getReadStateIcon(context.getResources()));
            unreadView.setOnClickListener(unreadClickListener);

            flagView = (CheckableImageView) v.findViewById(R.id.thread_header_flag);
            flagView.setOnClickListener(flagClickListener);
            flagView.setImageDrawable(MailViewFragment.getFlagIcon(context.getResources()));

            overflowView = (CheckableImageView) v.findViewById(R.id.thread_header_overflow);
            overflowView.setOnClickListener(overflowClickListener);

            subjectView = (TextView) v.findViewById(R.id.thread_header_subject);
        }

        @Override
        public void onItemSelected(int position) {
            this.firstVisiblePosition = position;
        }

        @Override
        public void onItemDeselected(int position) {
            this.lastVisiblePosition = position;
        }
    }

}
