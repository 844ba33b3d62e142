/*
 * Asks the user to confirm deleting one or more filters of an account. When the base class calls
 * cancelResult, it opens a DeleteFilterProgressDialog with the same account and filters. That
 * dialog is bound to this dialog's target fragment and request code. The fields are restored from
 * the arguments in onAttach, which also runs when the fragment is recreated.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.ui.RequestCode;

public class DeleteFilterConfirmDialog extends BaseActionDialog {
    private String accountName;
    private String[] filters;

    public static DeleteFilterConfirmDialog newInstance(String accountName, String... filters) {
        DeleteFilterConfirmDialog dialog = new DeleteFilterConfirmDialog();
        dialog.setArguments(createArguments(accountName, filters));
        return dialog;
    }

    protected static Bundle createArguments(String accountName, String... filters) {
        // The title and confirmation text come from string resources. The filters are stored under
        // "filters" and the account under "account_name", the keys that onAttach reads.
        Bundle args = createResArguments(R.string.delete_filter, R.string.delete_filter_confirmation);
        args.putStringArray("filters", filters);
        args.putString("account_name", accountName);
        return args;
    }

    @Override
    protected void cancelResult() {
        DeleteFilterProgressDialog dialog = DeleteFilterProgressDialog.newInstance(accountName, filters);
        // RequestCode.from turns the stored int request code back into a RequestCode, so the
        // progress dialog reports under the same code as this confirmation.
        dialog.bindTarget(getTargetFragment(), RequestCode.from(getTargetRequestCode()));
        getFragmentManager().beginTransaction().add(dialog, "delete_filter_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        accountName = getArguments().getString("account_name");
        filters = getArguments().getStringArray("filters");
    }
}
