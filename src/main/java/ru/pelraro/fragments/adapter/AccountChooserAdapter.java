/*
 * Lists the accounts that the data manager reports, for choosing one, and reloads the list
 * whenever account content changes. Each row shows the login, an avatar from the application's
 * image loader, and a full name read from the account manager's user data, which is hidden when
 * empty. A row is enabled only if the account supports the requested feature, when one is given,
 * and the visibility controller allows it. The observer is registered in the constructor and stays
 * registered until unregisterDataObserver is called.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class AccountChooserAdapter extends AccountAdapter {
    /**
     * Listens only to account item and account directory content, not to messages.
     */
    private final ResourceObserver resourceObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.accounts",
            "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.accounts") {

        @Override
        public void onChanged() {
            reloadAccounts();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled the same as a change, so both lead to a fresh account list.
            onChanged();
        }
    };

    private final LayoutInflater inflater;
    private List<MailboxProfile> accounts;
    private final CommonDataManager dataManager;
    private ChooseAccountActivity.VisibilityController visibilityController;
    private final AvatarImageLoader imageLoader;
    private Context context;
    private final MailFeature feature;

    public AccountChooserAdapter(Context context, ChooseAccountActivity.VisibilityController visibilityController, MailFeature feature) {
        super(context);
        inflater = LayoutInflater.from(context);
        dataManager = CommonDataManager.from(context);
        // The observer is registered here; the owner must call unregisterDataObserver to stop
        // reloads.
        dataManager.registerObserver(resourceObserver);
        // Reloading here only reads the data manager, so it does not depend on the fields assigned
        // below.
        reloadAccounts();
        this.visibilityController = visibilityController;
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        this.context = context;
        this.feature = feature;
    }

    private void reloadAccounts() {
        accounts = dataManager.getAccounts();
        notifyDataSetChanged();
    }

    public void unregisterDataObserver() {
        dataManager.unregisterObserver(resourceObserver);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    public MailboxProfile getProfile(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow an account when a reload changes the
        // order.
        return position;
    }

    private String getUserDisplayName(String login) {
        // The Account is rebuilt from the login and this account type to read the stored first and
        // last names.
        Account account = new Account(login, "gmail.google.mail.app");
        String firstName = getAccountManager().getUserData(account, "account_key_first_name");
        String lastName = getAccountManager().getUserData(account, "account_key_last_name");
        // Trimming removes the joining space when a part is empty, so "Ann" and "" give "Ann", and
        // two empty parts give "", which hides the name view.
        String userName = firstName + " " + lastName;
        return userName.trim();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountChooserViewHolder viewHolder;
        // Views are inflated once and then reused, with the holder kept in the view's tag.
        if (convertView == null) {
            viewHolder = new AccountChooserViewHolder();
            convertView = inflater.inflate(R.layout.account_chooser_list_item, null);

            viewHolder.emailView = (TextView) convertView.findViewById(R.id.account_email);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(viewHolder);
        }
        bindView(position, (AccountChooserViewHolder) convertView.getTag());
        return convertView;
    }

    private void bindView(int position, AccountChooserViewHolder viewHolder) {
        String login = accounts.get(position).getLogin();

        imageLoader.setAvatar(viewHolder.avatarView, login, getDisplayName(login), context);
        viewHolder.emailView.setText(login);
        // Both text views take on the row's enabled state, so disabled accounts look disabled.
        viewHolder.emailView.setEnabled(isEnabled(position));

        String fullName = getUserDisplayName(login);

        if (TextUtils.isEmpty(fullName)) {
            viewHolder.nameView.setVisibility(View.GONE);
        } else {
            viewHolder.nameView.setText(fullName);
            viewHolder.nameView.setVisibility(View.VISIBLE);
        }
        viewHolder.nameView.setEnabled(isEnabled(position));
    }

    @Override
    public boolean isEnabled(int position) {
        AccountManagerFacade accountManager = Authenticator.getAccountManagerFacade(context.getApplicationContext());
        MailboxProfile profile = accounts.get(position);
        // A null feature skips the feature check, so only the visibility controller decides.
        return (feature == null || dataManager.isFeatureSupported(profile.getLogin(), feature, context)) &&
                visibilityController.isEnabled(accountManager, profile.getLogin());
    }

    private static class AccountChooserViewHolder {
        private TextView emailView;
        private TextView nameView;
        private ImageView avatarView;
    }
}
