/*
 * Fluent builder contract for an action. Each with/without call returns the concrete builder type
 * T so calls can chain, adding or skipping permission, folder, PIN and authorization checks, and
 * both doAction and performChecks may throw AccessibilityException.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;

public interface ActionBuilder<T extends ActionBuilder<?>> {

	public T withPermissionCheck(Permission permission);

	public T withFolderAccessCheck(long id);

	public T withAccessCallBack(AccessCallBackHolder callBack);

	public T withCustomProfile(MailboxProfile profile);

	public T withCompleteListener(CommandCompleteListener2 listener);

	public T withSingleCommandCompleteListener(SingleCommandCallback singleCallback);

	public T withoutPinAccessCheck();

    public T withoutAllFoldersAccessCheck();

	public T withoutAuthorizedAccessCheck();

	public T withoutAccessCheck(long id);

	public T withoutFolderResolveCheck(long id);

	public T withoutDataManagerCheck();

	/**
	 * Unit of work passed to doAction; its run may throw AccessibilityException.
	 */
	public interface AccessAction {
		public void run() throws AccessibilityException;
	}

	public T doAction(AccessAction action) throws AccessibilityException;

	public T withPendingAccessCheck(long id);

	void performChecks() throws AccessibilityException;
}
