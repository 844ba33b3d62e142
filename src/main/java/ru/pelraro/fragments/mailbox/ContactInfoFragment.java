/*
 * Shows one contact's details (display name, email, avatar and phone numbers) and offers actions
 * on them: composing mail, searching mail from the contact, saving the contact to the device
 * address book and creating a mail filter. The contact arrives serialized in the fragment
 * arguments through newInstance and is read in onCreate, which also prepares the data manager and
 * inflater that onCreateView and the loader rely on. Phone numbers come asynchronously from a
 * CursorLoader on a URI built from the account login and the email. onLoadFinished fills the
 * phones list, renders one row per number and destroys the loader. Each action starts an intent
 * and then logs an analytics event.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.FilterExistingCommand;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;

@SuppressLint("ValidFragment")
public class ContactInfoFragment extends BaseMailboxFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Each click listener only forwards to its action method; onCreateView attaches them to the
     * views.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            composeEmail();
        }
    };
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchMails();
        }
    };
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addContact();
        }
    };
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createFilter();
        }
    };

    /**
     * Taken from the application in onAttach, so it exists before onCreateView sets the avatar.
     */
    private AvatarImageLoader imageLoader;
    private VisibilityHelper visibilityHelper;
    private ViewGroup phoneContainer;
    private LayoutInflater inflater;
    /**
     * Null until the first cursor arrives and cleared on later loads; addContact reads it to add
     * phone extras.
     */
    private List<PhoneEntry> phones;
    private ContactInfo contactInfo;
    private CommonDataManager dataManager;

    public static ContactInfoFragment newInstance(ContactInfo info) {
        ContactInfoFragment fragment = new ContactInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("contactInfo", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        imageLoader = ((MailApplication) activity.getApplicationContext()).getImageLoader();
    }

    @Analytics
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        inflater = LayoutInflater.from(getActivity());
        dataManager = CommonDataManager.from(getActivity());
        // Set by newInstance; the views and actions read the name and email from contactInfo.
        contactInfo = (ContactInfo) getArguments().getSerializable("contactInfo");
        visibilityHelper = new VisibilityHelper();
        // Fades the activity in; onPause plays the matching fade out.
        getActivity().overridePendingTransition(R.anim.fade_in, 0);
        ContextWrapper context;
        // Analytics is logged only while attached to an activity; otherwise a NullContextWrapper
        // marks that nothing is sent.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ContactInfo_View", analyticsParams);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow finishes the whole activity.
            case android.R.id.home: {
                getActivity().finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_info, parent, false);
        phoneContainer = (ViewGroup) view.findViewById(R.id.phone_container);
        setupToolbar(view);
        ((TextView) view.findViewById(R.id.account_name)).setText(getDisplayName());
        ((TextView) view.findViewById(R.id.contact_email)).setText(contactInfo.email);
        view.findViewById(R.id.search_all_mails).setOnClickListener(searchClickListener);
        View emailContainer = view.findViewById(R.id.email_container);
        emailContainer.setOnClickListener(emailClickListener);
        // A long press copies the email, labelled with the email string resource.
        emailContainer.setOnLongClickListener(new ClipboardCopyListener(R.string.email, contactInfo.email));
        ImageButton contactFilter = (ImageButton) view.findViewById(R.id.contact_filter);
        contactFilter.setOnClickListener(filterClickListener);
        // The filter button becomes GONE when the account check fails. The save button below only
        // becomes INVISIBLE when no contacts app can handle the intent, so it keeps its space.
        visibilityHelper.hideIfNotEnabled(contactFilter, getActivity().getApplicationContext(), dataManager);
        View contactSave = view.findViewById(R.id.contact_save);
        contactSave.setOnClickListener(saveClickListener);
        visibilityHelper.hideIfNoContactApp(contactSave, getActivity().getApplicationContext());
        imageLoader.setAvatar((ImageView) view.findViewById(R.id.account_avatar),
                contactInfo.email, contactInfo.name, getActivity());
        // Loader id 0 is the only loader used; onContactLoaded destroys it after the first result.
        getLoaderManager().initLoader(0, null, this);
        // The tag marks that the phone load has started; onContactLoaded replaces it with the
        // finished tag, so the load state can be read from the view.
        phoneContainer.setTag(getResources().getString(R.string.tag_load_contacts_started));
        PictureBackgroundLoader.create(getContext(), (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).loadBackground();
        return view;
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The icon is read before setSupportActionBar and set again as the home-as-up indicator,
        // so the layout's icon is kept.
        Drawable navigationIcon = toolbar.getNavigationIcon();
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    	((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(navigationIcon);
    }

    /**
     * Falls back to the email when the name is null or only whitespace; for example, a name of two
     * spaces shows the email.
     */
    private String getDisplayName() {
        String name = contactInfo.name;
        if (name == null || name.trim().length() == 0) {
            name = contactInfo.email;
        }
        return name;
    }

    /**
     * Reads column 0 as the number and column 1 as the type, matching the projection in
     * onCreateLoader; a null cursor leaves the list empty.
     */
    private void loadPhones(Cursor cursor) {
        if (phones == null) {
            phones = new ArrayList<PhoneEntry>();
        } else {
            phones.clear();
        }
        while (cursor != null && cursor.moveToNext()) {
            String phone = cursor.getString(0);
            int phoneType = cursor.getInt(1);
            phones.add(new PhoneEntry(phone, phoneType));
        }
    }

    private void renderPhones() {
        // Clearing first keeps repeated loads from duplicating rows; the divider is added only
        // when at least one phone exists.
        phoneContainer.removeAllViews();
        if (phones != null && !phones.isEmpty()) {
            int i = 0;
            for (PhoneEntry entry : phones) {
                addPhoneView(entry.number, entry.type, i);
                i++;
            }
            inflater.inflate(R.layout.shortened_divider, phoneContainer);
        }
    }

    private void addPhoneView(final String phone, final int phoneType, int i) {
        View view = inflater.inflate(R.layout.contact_info_phone_item, phoneContainer, false);
        // The type label comes from the platform contacts provider, with an empty custom label.
        CharSequence phoneTypeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, "");
        ((TextView) view.findViewById(R.id.contact_phone)).setText(phone);
        ((TextView) view.findViewById(R.id.phone_type)).setText(phoneTypeLabel);
        View sendSms = view.findViewById(R.id.send_sms);
        sendSms.setOnClickListener(new SmsClickListener(getActivity(), phone));
        view.setOnLongClickListener(new ClipboardCopyListener(R.string.phone_number, phone));
        // Only the first row (i == 0) keeps its phone icon. Later rows hide it but keep its space,
        // so the numbers stay aligned.
        if (i > 0) {
            view.findViewById(R.id.phone_icon).setVisibility(View.INVISIBLE);
        }
        phoneContainer.addView(view);
    }

    @Analytics
    private void createFilter() {
        final Context context = getActivity().getApplicationContext();
        final CommonDataManager dataManager = CommonDataManager.from(context);
        // Checks asynchronously whether filters for this sender exist; if any do, a toast names
        // them, using a plural string chosen by their count.
        dataManager.checkFilterExisting(new FilterParameters.Builder().setFromEmails(new ArrayList<String>(Arrays.asList(contactInfo.email))).build(),
                new CommandCompleteListener2() {
                    @Override
                    public void onCommandComplete(BaseCommand cmd) {
                        int size = ((FilterExistingCommand) cmd).getExistingFilters().size();
                        if (size > 0) {
                            String alreadyExistMsg = context.getResources().getQuantityString(R.plurals.filterAlreadyExist, size);
                            Toast.makeText(context, String.format(alreadyExistMsg, FileSizeFormatter.join(((FilterExistingCommand) cmd).getExistingFilters())), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // The filter screen opens right away, without waiting for the existence check above.
        Intent i = new Intent(getString(R.string.action_add_filter));
        i.putExtra("account_name", dataManager.getMailboxContext().getProfile().getLogin());
        i.putExtra("from_emails", new String[] {contactInfo.email});
        startActivity(i);
        sendAnalyticsOnClick("Filter");
    }

    @Analytics
    private void composeEmail() {
        // Addresses the mail to contactInfo.full, the display form, through SharingActivity in
        // this app's own package.
        Intent intent = WriteActivity.createActionIntent(Intent.ACTION_SEND)
                .setClass(getActivity(), SharingActivity.class)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setType("text/plain")
                .setPackage(getActivity().getPackageName())
                .putExtra(Intent.EXTRA_EMAIL, new String[] { contactInfo.full });
        startActivity(intent);
        sendAnalyticsOnClick("Compose");
    }

    @Analytics
    private void searchMails() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // Passes a search for mails from this email together with the FROM search type.
        intent.putExtra("extra_search_query", (Serializable)MailboxSearch.createSearchForFrom(contactInfo.email));
        intent.putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        sendAnalyticsOnClick("Search");
    }

    @Analytics
    private void addContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactInfo.email);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, contactInfo.name);
        putPhoneExtras(intent);
        // Asks the contacts editor to finish once the contact is saved.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
        sendAnalyticsOnClick("Save");
    }
    
    /**
     * Logs ContactInfo_Action with the action name as the Action parameter; nothing is logged when
     * detached.
     */
    private void sendAnalyticsOnClick(String actionName) {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
        analyticsParams.put("Action", String.valueOf(actionName));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ContactInfo_Action", analyticsParams);
        }
    }

    private void putPhoneExtras(Intent intent) {
        if (phones != null && !phones.isEmpty()) {
            for (PhoneEntry entry : phones) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, entry.number);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI path is contact_phones, then the login, then the email, so the phones are scoped
        // to the current account.
        String login = dataManager.getMailboxContext().getProfile().getLogin();
        Uri contactUri = Contact.CONTENT_URI.buildUpon()
                .appendPath("contact_phones")
                .appendPath(login)
                .appendPath(contactInfo.email)
                .build();
        return new CursorLoader(getActivity(), contactUri, new String[] {"phone_number", "type"}, null, null, null);
    }

    public void onContactLoaded(Loader<Cursor> loader, Cursor cursor) {
        loadPhones(cursor);
        renderPhones();
        // Destroying the loader makes the load one-shot; the finished tag then signals completion.
        getLoaderManager().destroyLoader(0);
        phoneContainer.setTag(getResources().getString(R.string.tag_load_contacts_finished));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onContactLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Removes the phone rows when the loader's cursor is reset.
        phoneContainer.removeAllViews();
    }

    /**
     * Holds one number and its ContactsContract phone type code.
     */
    private static class PhoneEntry {
        final String number;
        final int type;

        private PhoneEntry(String number, int type) {
            this.number = number;
            this.type = type;
        }
    }
    
    public static class VisibilityHelper {
        public void hideIfNoContactApp(View view, Context context) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // Resolution errors yield null, which is handled the same as no matching app.
            ResolveInfo resolveInfo = (ResolveInfo) PackageRequests.createPackageRequests(context)
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .onErrorReturn(null)
                    .get();
            if (resolveInfo == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        public void hideIfNotEnabled(View view, Context context, DataManager dataManager) {
            AccountManagerFacade facade = Authenticator.getAccountManager(context.getApplicationContext());
            String login = dataManager.getMailboxContext().getProfile().getLogin();
            // The view is shown only when the ALL visibility controller is enabled for this login.
            if (ChooseAccountActivity.VisibilityController.ALL.isEnabled(facade, login)) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private static class SmsClickListener implements View.OnClickListener {
        private Context context;
        private String phone;

        SmsClickListener(Context context, String phone) {
            this.context = context;
            this.phone = phone;
        }

        @Override
        public void onClick(View v) {
            // Opens an sms: URI for the number.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
            context.startActivity(intent);
        }
    }

    /**
     * Serializable so it can travel in the fragment arguments; full holds the value passed as
     * display.
     */
    public static class ContactInfo implements Serializable {
        public final String name;
        public final String email;
        public final String full;

        public ContactInfo(String name, String email, String display) {
            this.name = name;
            this.email = email;
            this.full = display;
        }

        /**
         * Builds the avatar URL from the email and name at the given size.
         */
        public String getAvatar(Context context, int size) {
            return AvatarUrlCreator.createUrl(context, email, name, size);
        }
    }
}
