/*
 * Feeds a list of mailbox profiles into rows of the avatar_name_item layout, filling each row with
 * the login, the first and last name stored as AccountManager user data, and an avatar. getView
 * reuses or inflates a row and hands it to bindProfileView, which calls bindNameFields for the
 * names and gets back the joined display name for the avatar loader. Whether a row is editable
 * comes from isProfileEnabled, asked afresh for each view it affects. Clicks on the avatar and the
 * two name icons go to one ProfileActionListener set with setListener, with the profile read back
 * from the clicked view's tag.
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

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

class AccountsAdapter extends BaseAdapter {
	
	private List<MailboxProfile> profiles;
	
	private final LayoutInflater inflater;
	private final Context context;
	private final AvatarImageLoader imageLoader;
	private AccountManager accountManager;
	
	/**
	 * Null until setListener is called; the avatar click skips the call while it is null.
	 */
	ProfileActionListener listener = null;
	
	public interface ProfileActionListener {
		void onAvatarClick(MailboxProfile profile);
		void onFirstNameClick(MailboxProfile profile, String name);
		void onLastNameClick(MailboxProfile profile, String name);
	}
	
	public AccountsAdapter(Context context, List<MailboxProfile> profiles) {
		this.context = context;
		this.profiles = profiles;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        accountManager = AccountManager.get(this.context.getApplicationContext());
	}
	
	public void setListener(final ProfileActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		// A recycled row arrives as convertView and a new one is inflated only when there is none;
		// bindProfileView then rewrites every text, tag and listener, so nothing from the row's
		// previous profile stays behind.
		if (result == null) {
			result = inflater.inflate(R.layout.avatar_name_item, null);
		}
		
		MailboxProfile profile = profiles.get(position);
		bindProfileView(result, profile);
		return result;
	}
	
	private void bindProfileView(final View container, final MailboxProfile profile) {
        View accountDetails = container.findViewById(R.id.account_details);
        // Rows whose profile is not enabled get the light grey background instead of white.
        accountDetails.setBackgroundColor(isProfileEnabled(profile) ? context.getResources().getColor(R.color.white) : context.getResources()
                .getColor(R.color.grey_light));
        TextView emailView = (TextView) container.findViewById(R.id.account_email);
		emailView.setText(profile.getLogin());

        // Binds both name fields and returns their joined form, which the avatar loader below
        // takes as the display name.
        String displayName = bindNameFields(container, profile);

		ImageView avatarView = (ImageView) container.findViewById(R.id.account_avatar);
		// Rows without an avatar view skip avatar loading and its click handler.
		if (avatarView != null) {
            avatarView.setEnabled(isProfileEnabled(profile));
            imageLoader.setAvatar(avatarView, profile.getLogin(), displayName, context);
			// The profile is kept as the view's tag, so the click handler reads the profile the
			// row is bound to now rather than one captured when the handler was made.
			avatarView.setTag(profile);
			avatarView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onAvatarClick((MailboxProfile)v.getTag());
					}
				}
			});
		}
	}

    private String bindNameFields(View container, MailboxProfile profile) {
        // Names are looked up on the AccountManager account with the profile's login under the
        // app's account type; either can come back null, which leaves that field empty.
        Account account = new Account(profile.getLogin(), "gmail.google.mail.app");
        final String firstName = accountManager.getUserData(account, "account_key_first_name");
        final String lastName = accountManager.getUserData(account, "account_key_last_name");

        TextView firstNameView = (TextView) container.findViewById(R.id.account_first_name);
        firstNameView.setText(firstName);
        firstNameView.setEnabled(isProfileEnabled(profile));
        firstNameView.setHorizontallyScrolling(true);

        TextView lastNameView = (TextView) container.findViewById(R.id.account_last_name);
        lastNameView.setText(lastName);
        lastNameView.setEnabled(isProfileEnabled(profile));
        lastNameView.setHorizontallyScrolling(true);

        ImageView firstNameIcon = (ImageView) container.findViewById(R.id.account_first_name_icon);
        firstNameIcon.setTag(profile);
        // The edit icons are shown only for enabled profiles, so disabled rows offer no name
        // clicks.
        firstNameIcon.setVisibility(isProfileEnabled(profile) ? View.VISIBLE : View.GONE);
        firstNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name read when the row was bound is passed along with the profile.
                listener.onFirstNameClick((MailboxProfile) view.getTag(), firstName);
            }
        });

        ImageView lastNameIcon = (ImageView) container.findViewById(R.id.account_last_name_icon);
        lastNameIcon.setTag(profile);
        lastNameIcon.setVisibility(isProfileEnabled(profile) ? View.VISIBLE : View.GONE);
        lastNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLastNameClick((MailboxProfile) view.getTag(), lastName);
            }
        });
        return joinNames(firstName, lastName);
    }

    /**
     * Joins the non-empty names with one space: first "A" and last null gives "A", both set gives
     * "A B", and both empty gives an empty string.
     */
    private String joinNames(String firstName, String lastName) {
        List<String> names = new ArrayList<String>();
        if (!TextUtils.isEmpty(firstName)) {
            names.add(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            names.add(lastName);
        }
        return TextUtils.join(" ", names);
    }

    /**
     * A profile is enabled when the ALL visibility controller enables its login and the data
     * manager reports the USER_DATA feature for it; the non-short-circuit & evaluates both checks
     * every time.
     */
    private boolean isProfileEnabled(MailboxProfile profile) {
        AccountManagerFacade accountManagerFacade = Authenticator.getAccountManagerFacade(context.getApplicationContext());
        return ChooseAccountActivity.VisibilityController.ALL.isEnabled(accountManagerFacade, profile.getLogin())
                & CommonDataManager.from(context).isFeatureSupported(profile.getLogin(), MailFeature.USER_DATA);
    }
}
