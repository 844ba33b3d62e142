/*
 * Backs a list of mailbox profiles with one row per profile, showing the login, an optional full
 * name, an avatar and a change-phone button. getView reuses rows through a ViewHolder kept in the
 * row's tag, and bindItem then fills it. The name comes from account user data looked up by login,
 * the avatar from the application's image loader, and the button's enabled state from the
 * VisibilityController. A tap on an enabled button hands that row's profile to the
 * ProfileClickListener.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class AccountListAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final AccountManager accountManager;
    /**
     * Backing list, held by reference rather than copied; getCount and getView index straight into
     * it, so positions must be in range.
     */
    private List<MailboxProfile> profiles;
    private ProfileClickListener clickListener;
    private final AvatarImageLoader imageLoader;
    /**
     * Decides for each login whether the change-phone button is enabled.
     */
    private ChooseAccountActivity.VisibilityController visibilityController;

    /**
     * The application context must be a MailApplication, because the image loader is taken from it
     * by cast.
     */
    public AccountListAdapter(Context context, List<MailboxProfile> initialProfiles, ProfileClickListener clickListener,
                              ChooseAccountActivity.VisibilityController controller) {
        this.context = context;
        this.profiles = initialProfiles;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        visibilityController = controller;
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        accountManager = AccountManager.get(this.context.getApplicationContext());
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    public MailboxProfile getProfile(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh rows are inflated and searched for child views. Recycled rows reuse the
        // ViewHolder in their tag, so convertView must be a row this adapter created.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_security_item, null);
            ViewHolder holder = new ViewHolder();
            holder.email = (TextView) convertView.findViewById(R.id.account_email);
            holder.name = (TextView) convertView.findViewById(R.id.account_name);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.changePhoneButton = convertView.findViewById(R.id.change_phone_button);
            convertView.setTag(holder);
        }

        MailboxProfile profile = profiles.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        bindItem(holder, profile);
        return convertView;
    }

    /**
     * Reads the first and last name from the user data of the account with this login and the
     * app's account type, joins them with one space and trims, so a first name with an empty last
     * name yields just the first name.
     */
    private String getFullName(String email) {
        Account account = new Account(email, "gmail.google.mail.app");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        return (firstName + " " + lastName).trim();
    }

    private void bindItem(ViewHolder holder, MailboxProfile profile) {
        holder.email.setText(profile.getLogin());
        String name = getFullName(profile.getLogin());
        // An empty name hides the name line entirely instead of leaving a blank row.
        if (TextUtils.isEmpty(name)) {
            holder.name.setVisibility(View.GONE);
        } else {
            holder.name.setText(name);
            holder.name.setVisibility(View.VISIBLE);
        }
        // The profile rides on the button's tag, so the click handler reads the profile the row is
        // bound to now, even after the row has been recycled.
        holder.changePhoneButton.setTag(profile);
        imageLoader.setAvatar(holder.avatar, profile.getLogin(), profile.getLogin(), context);
        boolean enabled;
        AccountManagerFacade facade = Authenticator.getAccountManagerFacade(context.getApplicationContext());
        // The facade is fetched on every bind and passed with the login to the controller, whose
        // answer enables or disables the button.
        enabled = visibilityController.isEnabled(facade, profile.getLogin());
        if (enabled) {
            holder.changePhoneButton.setEnabled(true);
            holder.changePhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MailboxProfile profile = (MailboxProfile) v.getTag();
                    clickListener.onProfileClick(profile);
                }
            });
        } else {
            holder.changePhoneButton.setEnabled(false);
        }
    }

    /**
     * Replaces the backing list; callers need notifyDataSetChanged afterwards for the list to
     * redraw.
     */
    public void setProfiles(List<MailboxProfile> profiles) {
        this.profiles = profiles;
    }

    public interface ProfileClickListener {
        void onProfileClick(MailboxProfile profile);
    }

    private static class ViewHolder {
        private TextView email;
        private ImageView avatar;
        private View changePhoneButton;
        private TextView name;
    }
}
