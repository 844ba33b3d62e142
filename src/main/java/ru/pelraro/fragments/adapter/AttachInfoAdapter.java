/*
 * Shows attachment information items in a RecyclerView, leaving subclasses to wrap each inflated
 * view in their own holder type H. RecyclerView's callbacks pass straight to createHolder,
 * bindHolder and recycleHolder, so a subclass can override those typed versions instead. A holder
 * is inflated from the attach_item layout, wrapped by wrapView and has its thumbnail prepared;
 * binding hands the item at that position to an AttachmentViewBinder built from the same context.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.W, logTag = "AccountsAdapter")
public abstract class AttachInfoAdapter<T extends AttachInformation, H extends AttachmentViewBinder.AttachmentViewHolder> extends RecyclerView.Adapter {

    private List<T> items;

    protected final LayoutInflater inflater;

    private final AttachmentViewBinder binder;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The unchecked cast is sound only if every holder came from createHolder, which returns
        // the H made by wrapView.
        recycleHolder((H) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((H) holder, position);
    }

    public H createHolder(ViewGroup parent, int viewType) {
        H holder = wrapView(inflateItemView(inflater, parent));
        holder.thumbnail.prepare();
        return holder;
    }

    public void recycleHolder(H holder) {
        super.onViewRecycled(holder);
        // Clearing the drawable lets a recycled holder drop its previous thumbnail image, so it is
        // not shown again when the holder is reused for another attachment.
        holder.thumbnail.setImageDrawable(null);
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches item views itself;
     * subclasses may override this to use another layout.
     */
    protected ViewGroup inflateItemView(LayoutInflater inflater, ViewGroup parent) {
        return (ViewGroup) inflater.inflate(R.layout.attach_item, parent, false);
    }

    protected abstract H wrapView(View view);

    public AttachInfoAdapter(Context context, List<T> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        binder = new AttachmentViewBinder(context);
    }

    public void bindHolder(H holder, int position) {
        // The list passed in last through the constructor or setItems is the one read here.
        binder.bindViewHolder(holder, items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids follow list order rather than the attachment:
        // after setItems with a reordered list the same id names a different item.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<T> items) {
        this.items = items;
        // The list reference is stored, not copied, and a full refresh is sent because the old and
        // new lists are not compared.
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }
}
