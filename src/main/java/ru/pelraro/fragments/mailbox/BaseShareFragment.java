package ru.pelraro.fragments.mailbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.adapter.ContactsAdapter;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * Screen that tells friends about the user's mailbox: it lists the device's contacts (all chosen
 * at first), and sends the sharing message (the template the host activity passes as
 * {@code msg_type}) to the chosen ones with the subclass's command. A failed send shows the
 * subclass's error text; a sent one closes the screen.
 */
public abstract class BaseShareFragment extends BaseMailboxFragment implements LoaderManager.LoaderCallbacks<List<Contact>> {

    private ContactsAdapter adapter;
    private View progress;
    private View sendButton;

    protected abstract BaseCommand createShareCommand(List<Contact> contacts);

    protected abstract int getErrorMessageResId();

    /**
     * The title shown above the contacts.
     */
    protected abstract String getLabel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reg_share_chooser, container, false);
        ((TextView) root.findViewById(R.id.label)).setText(getLabel());
        adapter = new ContactsAdapter(getActivity());
        ListView list = (ListView) root.findViewById(R.id.contacts_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = adapter.getContact(position);
                contact.setSelected(!contact.isSelected());
                adapter.notifyDataSetChanged();
            }
        });
        root.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleSelectAll();
            }
        });
        progress = root.findViewById(R.id.progress);
        sendButton = root.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progress.setVisibility(View.VISIBLE);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> contacts) {
        progress.setVisibility(View.GONE);
        adapter.setContacts(contacts);
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {
        adapter.clearContacts();
    }

    /**
     * Sends the message to the chosen contacts; with none chosen nothing is sent.
     */
    protected void onSend() {
        List<Contact> contacts = adapter.getSelectedContacts();
        if (contacts.isEmpty()) {
            return;
        }
        sendButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        RequestArbitor.from(getActivity()).execute3(createShareCommand(contacts), new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand command) {
                onShareComplete(command);
            }
        });
    }

    private void onShareComplete(BaseCommand command) {
        if (getActivity() == null) {
            return;
        }
        progress.setVisibility(View.GONE);
        sendButton.setEnabled(true);
        if (command.getResult() instanceof CommandStatus.OK) {
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), getErrorMessageResId(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The login of the current account, which the message tells about.
     */
    protected String getAccountName() {
        MailboxProfile profile = CommonDataManager.from(getActivity()).getMailboxContext().getProfile();
        return profile == null ? null : profile.getLogin();
    }

    /**
     * The sharing message template the host activity was started with.
     */
    protected String getShareText() {
        return getActivity().getIntent().getStringExtra("msg_type");
    }

    /**
     * Loads the device contacts that a share can go to; the subclass says which rows (phones or
     * emails) are read and how a row becomes a contact.
     */
    protected abstract static class ContactsLoader extends AsyncTaskLoader<List<Contact>> {

        private List<Contact> mContacts;

        public ContactsLoader(Context context) {
            super(context);
        }

        protected abstract Collection<Contact> readContacts(Cursor cursor);

        protected abstract String[] getProjection();

        protected abstract String getSelection();

        protected abstract String getSortOrder();

        protected abstract Uri getContentUri();

        @Override
        public List<Contact> loadInBackground() {
            ContentResolver resolver = getContext().getContentResolver();
            Cursor cursor = resolver.query(getContentUri(), getProjection(), getSelection(), null, getSortOrder());
            if (cursor == null) {
                return new ArrayList<Contact>();
            }
            try {
                return new ArrayList<Contact>(readContacts(cursor));
            } finally {
                cursor.close();
            }
        }

        @Override
        public void deliverResult(List<Contact> contacts) {
            mContacts = contacts;
            if (isStarted()) {
                super.deliverResult(contacts);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mContacts != null) {
                deliverResult(mContacts);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            mContacts = null;
        }
    }
}
