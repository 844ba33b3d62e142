/*
 * Message-list edit mode that makes its move-complete dialogs with
 * WaitForActionDialogComplereFactory and keeps all inherited menus and analytics.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;

public class WaitMessageEditModeController extends MessageListEditModeController{

    protected WaitMessageEditModeController(MailsAbstractFragment fragment) {
        super(fragment, new WaitForActionDialogComplereFactory());
    }
}
