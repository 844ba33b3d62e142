/*
 * Spinner adapter over the accounts that the data manager reports when it is built; nothing in
 * this class reloads that list. Both the closed view and the drop-down rows show the login, and
 * drop-down rows also check the row at the selected position. Rows for unauthorized accounts are
 * disabled, and the callers set the selected and disabled positions.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AccountSpinnerAdapter extends ArrayAdapter<MailboxProfile> implements SpinnerAdapter {

    /**
     * Marks that no position is set, and is also what findPositionByLogin returns when no login
     * matches.
     */
    private static final int INVALID_POSITION = -1;

    private int selectedPosition = INVALID_POSITION;

    private int disabledPosition = INVALID_POSITION;

    public AccountSpinnerAdapter(Context context) {
        // The shown layout and the drop-down layout must both hold a text1 view, and the drop-down
        // one must be a CheckedTextView.
        super(context, R.layout.account_spinner_dropdown, android.R.id.text1, CommonDataManager.from(context).getAccounts());
        setDropDownViewResource(R.layout.account_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        bindText(position, view);
        return view;
    }

    private void bindText(int position, View view) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getLogin());
        textView.setEnabled(isEnabled(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        bindText(position, view);
        // Only the row at selectedPosition is checked; with -1 no row is checked.
        boolean isSelected = selectedPosition == position;
        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
        checkedTextView.setChecked(isSelected);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        MailboxProfile profile = getItem(position);
        // With no position set, every row passes this check; once a position is set, only that
        // position passes.
        boolean enabled = disabledPosition == INVALID_POSITION || disabledPosition == position;

        AccountManagerFacade accountManager = Authenticator.getAccountManagerFacade(getContext());
        // Unauthorized accounts stay disabled whatever position is set.
        return enabled && !MailboxProfile.isUnauthorized(profile.getLogin(), accountManager);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setDisabledPosition(int position) {
        disabledPosition = position;
    }

    /**
     * Linear search by exact login match that returns the first match.
     */
    public int findPositionByLogin(String login) {
        for (int  i = 0; i < getCount(); i++) {
            if (getItem(i).getLogin().equals(login)) {
                return i;
            }
        }
        return INVALID_POSITION;
    }
}
