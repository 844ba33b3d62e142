/*
 * Shows the list of mailbox profiles with a footer row for adding an account, plus feedback and
 * settings entries, and hands choices to the hosting activity. onAttach checks that the host
 * implements MailboxProfileListener. A tap on a row passes that profile to the host, and a long
 * press copies the profile's login to the clipboard with a toast. The adapter is created in
 * onCreateView and its data observer is released in onDestroyView, so those two steps must stay
 * paired.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import gmail.google.mail.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.MailboxProfileListener;
import ru.pelraro.ui.writemail.WriteActivity;

public class AccountsFragment extends BaseMailboxFragment {
    private ListView accountList;
    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private MailboxProfileListener listener;
    private AccountsAdapter accountsAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MailboxProfileListener) activity;
        } catch (ClassCastException exc) {
            // Rethrowing with the activity's name and the required interface makes a wrong host
            // fail at attach time, not at the first row tap.
            throw new ClassCastException(activity.toString() + " must implement " + MailboxProfileListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps the detached activity from being held by this fragment.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup inflatedView = (ViewGroup) inflater.inflate(R.layout.fragment_accounts, container, false);
        inflatedView.findViewById(R.id.feedback_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });
        inflatedView.findViewById(R.id.settings_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        accountList = (ListView) inflatedView.findViewById(R.id.account_list);

        View addAccountFooter = createAddAccountFooter();
        addAccountFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });
        // The footer is added before setAdapter is called further down, the order that older
        // ListView versions require for footer views.
        accountList.addFooterView(addAccountFooter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through parent.getAdapter(), the wrapper the ListView builds
                // around accountsAdapter once a footer exists, so the position maps to the right
                // profile.
                MailboxProfile profile = (MailboxProfile) parent.getAdapter().getItem(position);
                listener.onProfileSelected(profile);
            }
        });

        accountList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MailboxProfile profile = (MailboxProfile) parent.getAdapter().getItem(position);
                new ClipboardCopyListener(R.string.clipboard_label_email, profile.getLogin(), R.string.copied_to_clipboard_toast_email).copyAndToast(getActivity());
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });


        // The adapter gets the application context, so it holds no reference to this activity.
        accountsAdapter = new AccountsAdapter(getActivity().getApplicationContext());
        accountList.setAdapter(accountsAdapter);
        return inflatedView;
    }

    private View createAddAccountFooter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.account_add_list_item, null, false);
    }

    private void addAccount() {
        MailApplication application = (MailApplication) getActivity().getApplicationContext();
        // Starts the system account-adding flow for this app's account type through the wrapper;
        // the activity is passed so the flow can show its screens, and the other options are left
        // null.
        application.getAccountManagerWrapper().addAccount("gmail.google.mail.app", "ru.pelraro", null, null, getActivity(), null, null);
    }

    @Override
    public void onDestroyView() {
        // Must run before the view is torn down so the adapter stops reacting to data changes for
        // a list that no longer exists.
        accountsAdapter.unregisterDataObserver();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void openFeedback() {
        // Opens the compose screen with the feedback action string as the intent action.
        Intent intent = WriteActivity.createActionIntent(getString(R.string.action_feedback)).addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }
}
