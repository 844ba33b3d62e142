/*
 * Access step that checks the WRITE_EXTERNAL_STORAGE permission for the receiving fragment's
 * activity. It uses a MailboxAccessChecker built from the data manager and its mailbox context. It
 * does no other work, and onCancelled returns true.
 */
package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;

public abstract class PermissionCheckEvent<T extends AccessFragment> extends FragmentAccessEvent<T> {

    protected PermissionCheckEvent(T receiver) {
        super(receiver);
    }

    @Override
    public void access(AccessCallBackHolder callBack) throws AccessibilityException {
        Fragment fragment = getFragmentOrThrow();
        CommonDataManager dataManager = getDataManagerOrThrow();
        MailboxAccessChecker checker = new MailboxAccessChecker(fragment.getActivity(), dataManager.getMailboxContext(), dataManager);
        checker.checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public boolean onCancelled() {
        return true;
    }
}
