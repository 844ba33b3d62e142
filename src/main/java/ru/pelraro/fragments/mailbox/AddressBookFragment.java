/*
 * Shows the address book: contacts from the app's own content provider merged with device
 * contacts, de-duplicated, sorted and shown in a RecyclerView through a permission-aware adapter.
 * A loader with id 0 queries off the main thread, and onLoadFinished hides the progress dialog,
 * fills the adapter and stores the list in a static cache. A recreated fragment shows that cache
 * at once instead of the dialog, while the loader still refreshes it. An observer registered in
 * onAttach forces a reload when contacts change. Each onResume or permission result requests an
 * urgent contacts sync once contacts may be read.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.PlateCounters;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.ContactsPermissionAdapter;
import ru.pelraro.fragments.mailbox.newmail.FragmentPermissionRequester;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.ContactListener;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AddressBookFragment")
public class AddressBookFragment extends BaseMailboxFragment implements
        LoaderManager.LoaderCallbacks<List<Contact>>

{
    private RecyclerView recyclerView;
    /**
     * Static, so it is shared by every instance and outlives the fragment; null until the first
     * load finishes, written by onLoadFinished, trimmed in onDestroy and edited by
     * removeContactsByAccount.
     */
    private static List<Contact> cachedContacts = null;
    private ProgressDialogHelper progressDialog;
    private ContactListener hostCallbacks;
    private ShowCounter counter;
    private ContactsPermissionAdapter adapter;

    /**
     * Event helper whose formatCount widens an int count to a Long before handing it to the
     * inherited format.
     */
    public static class ContactCountEvent extends DurationFormatter
    {
        public ContactCountEvent(String eventName)
        {
            super(eventName);
        }

        public String formatCount(int count)
        {
            return super.format(Long.valueOf(count));
        }
    }

    /**
     * Orders by last name, using the display name when the last name is null, ignoring case, then
     * by email. Example: a contact with no last name and display name "anna" sorts before one with
     * last name "Brown", and two contacts both named "Lee" are ordered by email.
     */
    private static class ContactComparator implements Serializable, Comparator<Contact>
    {
        @Override
        public int compare(Contact a, Contact b)
        {
            String lnameA = a.getLastName() != null ? a.getLastName() : a.getDisplayName();
            String lnameB = b.getLastName() != null ? b.getLastName() : b.getDisplayName();
            int byName = lnameA.compareToIgnoreCase(lnameB);
            return byName == 0 ? a.getEmail().compareToIgnoreCase(b.getEmail()) : byName;
        }
    }

    /**
     * Watches the contacts directory and item types through the data manager; both a change and an
     * invalidation reload the list.
     */
    private final ResourceObserver contactsObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.gmail.google.mail.app.contacts.contact",
            "vnd.android.cursor.item/vnd.gmail.google.mail.app.contacts.contact")
    {
        @Override
        public void onChanged()
        {
            super.onChanged();
            reloadContacts();
        }

        @Override
        public void onInvalidated()
        {
            super.onInvalidated();
            reloadContacts();
        }
    };

    private static void setCachedContacts(List<Contact> cachedContacts)
    {
        AddressBookFragment.cachedContacts = cachedContacts;
    }

    /**
     * Removes in place every cached contact whose account equals the given one; contacts with a
     * null account are kept, and nothing happens before the first load has filled the cache.
     */
    public static void removeContactsByAccount(final String account)
    {
        if (cachedContacts != null)
        {
            Iterator<Contact> contactIt = cachedContacts.iterator();
            while (contactIt.hasNext())
            {
                Contact contact = contactIt.next();
                if (contact.getAccount() != null && contact.getAccount().equals(account))
                {
                    contactIt.remove();
                }
            }
        }
    }

    /**
     * Keeps at most the first 100 contacts once the fragment is destroyed: 250 cached contacts
     * become the first 100 in sorted order, and 40 stay 40. subList returns a view backed by the
     * previous list.
     */
    private static void trimCachedContacts()
    {
        if (cachedContacts != null && cachedContacts.size() > 0)
        {
            int size = Math.min(cachedContacts.size(), 100);
            cachedContacts = cachedContacts.subList(0, size);
        }
    }

    public static List<Contact> getCachedContacts()
    {
        return cachedContacts;
    }

    public static AddressBookFragment newInstance()
    {
        AddressBookFragment fragment = new AddressBookFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        hostCallbacks = FileSizeFormatter.cast(activity, ContactListener.class);
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        // Registered here and unregistered in onDetach, so reloads are only triggered while the
        // fragment is attached.
        dataManager.registerObserver(contactsObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        counter = PlateCounters.createAddressbookContactsCounter(getActivity());
    }

    @Override
    public void onDetach()
    {
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        dataManager.unregisterObserver(contactsObserver);
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With a cached list the contacts appear immediately; without one a progress dialog covers
        // the first load. In both cases the loader below still runs and replaces the content.
        if (getCachedContacts() != null)
        {
            showContacts(getCachedContacts());
        } else
        {
            showProgressDialog();
        }
        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with id 0 or creates one through onCreateLoader;
        // reloadContacts looks the loader up by this same id.
        lm.initLoader(0, null, this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Trimming happens on destroy, so only a bounded part of the list stays in the static
        // cache between fragment instances.
        trimCachedContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.address_book, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        // FragmentPermissionRequester routes permission requests through this fragment, so the
        // answer comes back to onRequestPermissionsResult below.
        adapter = new ContactsPermissionAdapter(getActivity(), hostCallbacks, new FragmentPermissionRequester(this), counter);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Added before any data arrives, so the empty-state view can be drawn while the list is
        // still empty.
        recyclerView.addItemDecoration(new EmptyContactsDecoration(getActivity(), adapter));
        setupToolbar(v);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshContactsIfPermitted();
    }

    private void setupToolbar(View v)
    {
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts);
        // The layout's navigation icon is read before the toolbar becomes the support action bar
        // and is then set back as the up indicator.
        Drawable icon = toolbar.getNavigationIcon();
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // The home/up button simply closes the hosting activity.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showProgressDialog()
    {
        progressDialog = new ProgressDialogHelper(getActivity());
        progressDialog.setMessageText(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        progressDialog.show();
    }

    private void hideProgressDialog()
    {
        // The dialog only exists when there was no cached list at start, hence the null check.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    private void showContacts(List<Contact> contacts)
    {
        if (contacts != null)
        {
            adapter.updateContacts(contacts);
        }
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args)
    {
        return new ContactsLoader(getActivity());
    }

    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> contacts)
    {
        // The dialog is dismissed first, then the adapter gets the new list and the static cache
        // is replaced with it.
        hideProgressDialog();
        showContacts(contacts);
        setCachedContacts(contacts);
        // An empty result shows a toast only while the fragment is attached; a non-empty one adds
        // the sticky-header and list-padding decorations.
        if (contacts.size() == 0 && isAdded())
        {
            Toast.makeText(getActivity(), getString(R.string.contacts_empty_addressbook), Toast.LENGTH_SHORT).show();
        } else
        {
            recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter));
            int boundaryPadding = getResources().getDimensionPixelSize(R.dimen.list_boundary_padding);
            recyclerView.addItemDecoration(new ListPaddingDecoration(boundaryPadding));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader)
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refreshContactsIfPermitted();
    }

    private void refreshContactsIfPermitted()
    {
        // Permitted means READ_CONTACTS no longer needs requesting; the adapter then refreshes its
        // permission state and an urgent sync is asked for the contacts authority.
        boolean permitted = !Permission.READ_CONTACTS.shouldBeRequested(getActivity());
        if (permitted)
        {
            adapter.refreshPermission();
            CommonDataManager.from(getContext()).requestUrgentSync("gmail.google.mail.app.contacts");
        }
    }

    private void reloadContacts()
    {
        if (isAdded())
        {
            // forceLoad on loader 0 reruns loadInBackground even if a result is already held; the
            // isAdded check keeps the LoaderManager from being used while detached.
            getLoaderManager().getLoader(0).forceLoad();
        }
    }

    /**
     * Draws the empty-contacts view in the middle of the list when the adapter has no items or
     * only its single item, draws a divider under that single item, and records whether the empty
     * view is shown as a tag on the RecyclerView.
     */
    private static class EmptyContactsDecoration extends RecyclerView.ItemDecoration
    {

        private Drawable divider;
        private ContactsPermissionAdapter adapter;
        private View emptyView;

        public EmptyContactsDecoration(Context context, ContactsPermissionAdapter adapter)
        {
            this.adapter = adapter;
            divider = context.getResources().getDrawable(R.drawable.contacts_permission_horizontal_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();
            if (adapter.hasSingleItem())
            {
                View child = parent.getChildAt(0);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts at the first child's bottom edge plus its bottom margin and
                // is as tall as the drawable's intrinsic height, spanning the list's width inside
                // its padding.
                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();
                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            super.onDraw(c, parent, state);
            // && binds tighter than ||, so this reads (one item and hasSingleItem) or no items at
            // all.
            if (adapter.getItemCount() == 1 && adapter.hasSingleItem() || adapter.getItemCount() == 0)
            {
                View view = getEmptyView(parent);
                // The top offset centres the view vertically: a 1000px-tall list with a 300px
                // empty view draws it at 350.
                drawCentered(c, view, (parent.getHeight() - view.getHeight()) / 2);
                setEmptyVisible(parent, true);
            } else
            {
                setEmptyVisible(parent, false);
            }
        }

        private View getEmptyView(RecyclerView parent)
        {
            if (emptyView == null)
            {
                emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_contacts_view, parent, false);
            }
            // The view is never attached to the hierarchy, so it is measured at the exact list
            // width with free height and laid out at the origin by hand. Doing this on every draw
            // picks up changes in list width.
            emptyView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
            emptyView.layout(0, 0, emptyView.getMeasuredWidth(), emptyView.getMeasuredHeight());
            return emptyView;
        }

        private void drawCentered(Canvas c, View view, int top)
        {
            // save and restore keep the translation from affecting later drawing on the same
            // canvas.
            c.save();
            c.translate(0, top);
            view.draw(c);
            c.restore();
        }

        private void setEmptyVisible(RecyclerView parent, boolean visible)
        {
            // Stores the visibility as a Boolean under this tag key, where other code can read it
            // from the RecyclerView.
            parent.setTag(R.id.address_book_recycler_tag_key, visible);
        }
    }

    /**
     * Loads merged contacts in the background and keeps the last result in loadedContacts, so a
     * restarted loader delivers it without querying again. Stopping cancels any running load, and
     * a reset stops, releases and forgets the held list.
     */
    private static class ContactsLoader extends AsyncTaskLoader<List<Contact>>
    {

        private final Context context;
        private List<Contact> loadedContacts = null;

        public ContactsLoader(Context context)
        {
            super(context);
            this.context = context;
        }

        @Override
        public void deliverResult(List<Contact> contacts)
        {
            deliverContacts(contacts);
        }

        @Override
        public List<Contact> loadInBackground()
        {
            return loadContacts();
        }

        @Override
        public void onCanceled(List<Contact> contacts)
        {
            handleCanceled(contacts);
        }

        /**
         * Local contacts are always read; system contacts are added only while READ_CONTACTS is
         * granted, otherwise that part stays empty.
         */
        public List<Contact> loadContacts()
        {
            List<Contact> local = queryLocalContacts();
            List<Contact> system = new ArrayList<>();
            if (Permission.READ_CONTACTS.isGranted(context))
            {
                system.addAll(SystemContactsProviderHelper.getSystemContacts(context, false));
            }
            return mergeContacts(local, system);
        }

        @Analytics
        private List<Contact> mergeContacts(List<Contact> local, List<Contact> system)
        {
            // The HashSet removes duplicates by Contact's equals and hashCode. Local contacts go
            // in first and HashSet keeps an existing element on a later equal add, so the local
            // copy wins over a matching system one.
            Set<Contact> set = new HashSet<>();
            set.addAll(local);
            set.addAll(system);
            loadedContacts = new ArrayList<>(set);
            Collections.sort(loadedContacts, new ContactComparator());
            set.clear();
            List<Contact> result = loadedContacts;
            Context context = getContext();
            Map<String, String> data = new LinkedHashMap<>();
            // Logs the number of system contacts under "size" as the Addr_Book_System_State event,
            // skipped for a NullContextWrapper context or when isEnabled reports true.
            ContactCountEvent logabilityForProvider = new ContactCountEvent("50");
            data.put("size", String.valueOf(logabilityForProvider.formatCount(system.size())));
            boolean enabled = logabilityForProvider.isEnabled();
            if (!(context instanceof NullContextWrapper) && !enabled)
            {
                AnalyticsHolder.getLogger(context).logEvent("Addr_Book_System_State", data);
            }
            return result;
        }

        private List<Contact> queryLocalContacts()
        {
            // Column names match those read back in readContact.
            final String[] PROJECTION = new String[]{"_id", "email", "name", "lastname", "display_name", "account"};
            Cursor cursor = null;
            List<Contact> result = null;
            try
            {
                cursor = context.getContentResolver().query(Contact.CONTENT_URI, PROJECTION,
                        null, null, null);
                if (cursor != null)
                {
                    // The list is sized to the cursor's row count up front.
                    result = new ArrayList<>(cursor.getCount());
                    // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                    // loop body never runs.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        Contact contact = readContact(cursor);
                        result.add(contact);
                        cursor.moveToNext();
                    }
                }
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            // A null cursor gives an empty list, so mergeContacts never gets null.
            return result == null ? new ArrayList<Contact>() : result;
        }


        private static Contact readContact(Cursor cursor)
        {
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String firstName = cursor.getString(cursor.getColumnIndex("name"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            String account = cursor.getString(cursor.getColumnIndex("account"));
            return new Contact(email, firstName, lastName, displayName, 0, account);
        }

        /**
         * Remembers the result and passes it to the LoaderManager only while started; a result
         * arriving after reset is handed to onContactsReleased.
         */
        public void deliverContacts(List<Contact> contacts)
        {
            if (isReset() && contacts != null)
            {
                onContactsReleased(contacts);
            }
            loadedContacts = contacts;
            if (isStarted())
            {
                super.deliverResult(contacts);
            }
            if (contacts != null)
            {
                onContactsReleased(contacts);
            }
        }

        @Override
        protected void onStartLoading()
        {
            // A held result is delivered at once; otherwise a background load starts.
            if (loadedContacts != null)
            {
                deliverContacts(loadedContacts);
            } else
            {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading()
        {
            // Stopping cancels any running load rather than letting it finish.
            cancelLoad();
        }

        public void handleCanceled(List<Contact> contacts)
        {
            super.onCanceled(contacts);
            onContactsReleased(contacts);
        }

        @Override
        protected void onReset()
        {
            // The loader is stopped before the held list is released and cleared, so a later start
            // loads fresh data.
            super.onReset();
            onStopLoading();
            if (loadedContacts != null)
            {
                onContactsReleased(loadedContacts);
                loadedContacts = null;
            }
        }

        /**
         * Empty hook called whenever a contact list is let go; subclasses may override it.
         */
        protected void onContactsReleased(List<Contact> subList)
        {

        }
    }
}
