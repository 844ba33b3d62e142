/*
 * Builds a RecyclerView list from two child adapters: a permission item adapter showing at most
 * one contacts-permission row at the top, and a contact adapter below it. Positions below the
 * permission adapter's item count belong to the permission row. Later positions are shifted down
 * by that count before reaching the contact adapter for sticky-header dividers and id offsets. An
 * observer dispatcher registers list observers on both children and maps each position to a child
 * index and local position. The permission row's visibility is computed from the show counter and
 * permission checker at construction, and again on refreshPermission.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.fragments.PermissionCallback;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.mailbox.StickyHeaderDecoration;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.ContactListener;

public class ContactsPermissionAdapter extends AbstractCompositeAdapter<Void> implements StickyHeaderDecoration.HeaderAdapter {
    private ContactAdapter contactsAdapter;
    private PermissionItemAdapter permissionAdapter;
    private ShowCounter counter;

    public ContactsPermissionAdapter(Activity activity, ContactListener listener, PermissionCallback permissionCallback, ShowCounter counter) {
        // The public constructor builds its own contacts-permission checker from the activity; the
        // package-visible one takes the checker as a parameter.
        this(activity, listener, permissionCallback, counter, new PermissionChecker(activity, Permission.READ_CONTACTS));
    }

    ContactsPermissionAdapter(Activity activity, ContactListener listener, PermissionCallback permissionCallback,
                              ShowCounter counter, PermissionChecker permission) {
        this(new PermissionItemAdapter(activity, permissionCallback, counter, permission),
                new ContactAdapter(activity, listener));
        // counter is assigned after the chained constructor because the private constructor does
        // not receive it.
        this.counter = counter;
    }

    private ContactsPermissionAdapter(PermissionItemAdapter permissionAdapter, ContactAdapter contactsAdapter) {
        // The dispatcher and the array list the adapters in the same order, permission first,
        // which getItem relies on when it treats adapters[0] as the permission adapter.
        super(new AdapterObserverDispatcher(permissionAdapter, contactsAdapter), new RecyclerView.Adapter[]{permissionAdapter, contactsAdapter});
        this.contactsAdapter = contactsAdapter;
        this.permissionAdapter = permissionAdapter;
    }

    public void updateContacts(List<Contact> contacts) {
        contactsAdapter.setContacts(contacts);
        contactsAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    @Override
    public Drawable findAdapterIndex(int adapterPosition) {
        // Permission rows have no header divider. For example, with one permission row, position 0
        // yields null and position 3 asks the contact adapter for its position 2.
        if (adapterPosition < permissionAdapter.getItemCount()) {
            return null;
        }
        return contactsAdapter.findAdapterIndex(adapterPosition - permissionAdapter.getItemCount());
    }

    @Override
    public int getItemIdOffset(int adapterPosition) {
        if (adapterPosition < permissionAdapter.getItemCount()) {
            // -1 marks a position in the permission section, which has no contact id offset.
            return -1;
        }
        return contactsAdapter.getItemIdOffset(adapterPosition - permissionAdapter.getItemCount());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The show is reported only when a permission row exists at position 0 and has not been
        // reported yet; binding a contact at 0 with no permission row reports nothing.
        if (position == 0 && !counter.isShownReported() && permissionAdapter.getItemCount() > 0) {
            counter.onShown();
        }

        super.onBindViewHolder(holder, position);
    }

    public boolean hasSingleItem() {
        // True exactly when the permission row is visible, since computeVisibleCount returns only
        // 0 or 1.
        return permissionAdapter.getItemCount() == 1;
    }

    @Override
    public Drawable getHeaderDivider() {
        return contactsAdapter.getHeaderDivider();
    }

    @Override
    public int getStickyHeaderCount() {
        // The permission row, when present, is the only sticky header counted.
        return permissionAdapter.getItemCount();
    }

    /**
     * Reloads PermissionAdapter.
     * Notifies attached class inner data is changed, that may result adapter items change and inner position offsets.
     */
    public void refreshPermission() {
        permissionAdapter.refresh();
    }

    /**
     * Shows one row when the counter's criteria hold and the permission still needs requesting,
     * otherwise none. The count is cached in visibleCount and changes only in refresh, so
     * getItemCount stays stable between refreshes.
     */
    static class PermissionItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private final Activity activity;
        private final PermissionCallback fragment;
        private final ShowCounter counter;
        private final PermissionChecker permission;
        private int visibleCount;

        public PermissionItemAdapter(Activity activity, PermissionCallback permissionCallback,
                                     ShowCounter counter, @NonNull PermissionChecker permission) {
            super();
            this.counter = counter;
            this.fragment = permissionCallback;
            this.activity = activity;
            this.permission = permission;
            this.visibleCount = computeVisibleCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.contacts_permission_bigger_list_item, parent, false);
            // The adapter itself handles row clicks and forwards READ_CONTACTS to the callback.
            view.setOnClickListener(this);
            return new PermissionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return visibleCount;
        }

        public int computeVisibleCount() {
            return counter.checkCriteria() && permission.shouldRequestPermission(activity) ? 1 : 0;
        }

        @Override
        public void onClick(View v) {
            fragment.onPermissionResult(Permission.READ_CONTACTS);
        }

        public void refresh() {
            visibleCount = computeVisibleCount();
            // Notifying reaches the observers the dispatcher registered, so the composite sees the
            // row appear or disappear.
            notifyDataSetChanged();
        }

        private class PermissionViewHolder extends RecyclerView.ViewHolder implements SelectionListener {

            private int position;

            public PermissionViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onItemSelected(int position) {
                this.position = position;
            }

            @Override
            public void onItemDeselected(int position) {
            }
        }
    }

    /**
     * Maps composite positions to the two child adapters and fans observer registration out to
     * each of them.
     */
    private static class AdapterObserverDispatcher implements ItemProvider<RecyclerView.AdapterDataObserver> {

        private final RecyclerView.Adapter[] adapters;

        public AdapterObserverDispatcher(RecyclerView.Adapter... adapters) {
            super();
            this.adapters = adapters;
        }

        @Override
        public void invalidate() {
        }

        @Override
        public AdapterPositionInfo getItem(int position) throws IndexOutOfBoundsException {
            RecyclerView.Adapter permissionListAdapter = adapters[0];
            int adapterItemCount = permissionListAdapter.getItemCount();

            if (position < adapterItemCount) {
                // Permission positions map to adapter 0 with local position 0 and an id built from
                // a fixed constant plus the position.
                return new AdapterPositionInfo(0, 0, Integer.valueOf(16777215 + position));
            } else {
                int adapterPosition = 1;
                // Contact positions map to adapter 1, shifted by the permission count; for
                // example, with one permission row, position 4 becomes local position 3 with id 3.
                return new AdapterPositionInfo(position - adapterItemCount, adapterPosition, Integer.valueOf(position - adapterItemCount));
            }
        }

        @Override
        public void registerObserver(RecyclerView.AdapterDataObserver observer) {
            // Registering on every child means a change notified by either child reaches the
            // observer.
            for (RecyclerView.Adapter adapter : adapters) {
                adapter.registerAdapterDataObserver(observer);
            }
        }

        @Override
        public void unregisterObserver(RecyclerView.AdapterDataObserver observer) {
            for (RecyclerView.Adapter adapter : adapters) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        }
    }
}
