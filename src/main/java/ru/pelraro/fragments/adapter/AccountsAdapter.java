/*
 * Lists accounts with avatar, login, display name and unread counter, reloading when either
 * account content or mail message content changes, so counters follow new or read mail. The first
 * row uses its own layout as a separate view type, and the avatar of the account open in the data
 * manager's mailbox context is marked active. Views are built once and reused through a holder
 * kept in the view's tag, with the position kept under a second tag. The observer stays registered
 * until unregisterDataObserver is called.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.W, logTag = "AccountsAdapter")
public class AccountsAdapter extends AccountAdapter {

    static class AccountsViewHolder {
        AccountImageView avatarView;
        TextView nameView;
        TextView mailsLabelView;
        TextView counterView;
    }

    private final LayoutInflater inflater;
    private List<MailboxProfile> accounts;
    private final CommonDataManager dataManager;
    private final AvatarImageLoader imageLoader;

    private final String counterMaxLabel;

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    public AccountsAdapter(Context context) {
        super(context);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataManager = CommonDataManager.from(context);
        // The observer field is declared below, but field initializers run before the constructor
        // body, so it is already set here.
        dataManager.registerObserver(resourceObserver);
        counterMaxLabel = context.getString(R.string.action_bar_counter_max_value_exceeds_label);
        this.context = context;
        // The context is assigned before the first reload so that getView can use it for avatars.
        reloadAccounts();
    }

    public void unregisterDataObserver() {
        dataManager.unregisterObserver(resourceObserver);
    }

    /**
     * Message content is observed as well as accounts, so unread counters refresh when mail
     * changes.
     */
    private final ResourceObserver resourceObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.accounts",
            "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.accounts",
            "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_message",
            "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message") {

        @Override
        public void onChanged() {
            reloadAccounts();
            // The account list is reloaded before the base observer is told of the change.
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            // Invalidation reloads and runs the base change callback through onChanged, then runs
            // the base invalidation callback too.
            onChanged();
            super.onInvalidated();
        }
    };

    private void reloadAccounts() {
        accounts = dataManager.getAccounts();
        notifyDataSetChanged();
    }

    public MailboxProfile getProfile(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private Context context;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null ) {
            // With two view types, a recycled view for position 0 always comes from the first-row
            // layout, so the layout is chosen only at inflation.
            boolean isFirst = getItemViewType(position) == ACCOUNT_STUB_TYPE;
            int layout = isFirst ? R.layout.account_list_item_first : R.layout.account_list_item;
            convertView = inflater.inflate(layout, parent, false);
            AccountsViewHolder viewHolder = new AccountsViewHolder();
            viewHolder.avatarView = (AccountImageView) convertView.findViewById(R.id.account_avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            viewHolder.counterView = (TextView) convertView.findViewById(R.id.account_counter);
            viewHolder.mailsLabelView = (TextView) convertView.findViewById(R.id.account_mails_label);
            convertView.setTag(viewHolder);
        }
        bindAccountView(convertView, accounts.get(position));
        // Stores the row position under a separate key so the holder tag is not overwritten.
        convertView.setTag(R.id.account_list, position);

        return convertView;
    }

    private void bindAccountView(View convertView, MailboxProfile accountListItem) {
        AccountsViewHolder viewHolder = (AccountsViewHolder) convertView.getTag();

        final String login = accountListItem.getLogin();

        final String displayName =  getDisplayName(login);
        imageLoader.setAvatar(viewHolder.avatarView, login, displayName, context);
        // Marks the avatar active when this login matches the profile of the current mailbox
        // context.
        viewHolder.avatarView.setActiveAccount(login != null && login.equals(dataManager.getMailboxContext().getProfile().getLogin()));
        bindCounter(viewHolder.counterView, dataManager.getAccountUnreadCount(accountListItem.getLogin()));
        viewHolder.nameView.setText(login);

        // The label view may be missing from one of the two layouts, so it is filled only when
        // present.
        if (viewHolder.mailsLabelView != null) {
            viewHolder.mailsLabelView.setVisibility(TextUtils.isEmpty(displayName) ? View.GONE : View.VISIBLE);
            viewHolder.mailsLabelView.setText(displayName);
        }
    }

    private void bindCounter(TextView countView, int counterNumber) {
        // INVISIBLE rather than GONE keeps the counter's space, so rows with and without unread
        // mail line up.
        if (counterNumber == 0) {
            countView.setVisibility(View.INVISIBLE);
        } else {
            // For example, 42 is shown as "42", while 1000 or 1500 show the max-value label.
            int counterMaxValue = 1000;
            if (counterNumber >= counterMaxValue) {
                countView.setText(counterMaxLabel);
            } else {
                countView.setText(String.valueOf(counterNumber));
            }
            countView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    private static final int ACCOUNT_STUB_TYPE = 0;

    private static final int ACCOUNT_TYPE = 1;

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets the stub type; this must stay consistent with getViewTypeCount.
        return position == 0 ? ACCOUNT_STUB_TYPE : ACCOUNT_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
