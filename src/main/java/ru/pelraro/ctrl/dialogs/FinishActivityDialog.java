/*
 * A message dialog titled with the app name that asks to confirm cancelling a new mailbox;
 * confirming finishes the hosting activity, and declining does nothing.
 */
package ru.pelraro.ctrl.dialogs;

import gmail.google.mail.app.R;

public class FinishActivityDialog extends BaseMessageDialog {

    @Override
    int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    int getMessageRes() {
        return R.string.mailbox_create_new_cancel_confirm;
    }

    @Override
    void onPositive() {
        getActivity().finish();
    }

    @Override
    void onNegative() {
    }
}
