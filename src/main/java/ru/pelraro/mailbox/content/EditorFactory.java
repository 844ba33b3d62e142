/*
 * Holds a non-empty selection of mail or thread ids, plus folder ids, and turns it into the
 * matching editor and checks. Each subclass picks the manager that builds the editor, the
 * address-book check for spam senders, the header id to match and the entity kind. The constructor
 * rejects a null or empty id array, so getCount is at least 1. Getters hand out copies, so callers
 * cannot change the stored arrays.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.Arrays;

import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class EditorFactory implements Serializable {

	/**
	 * Ids of the selected items, either mail message ids or thread ids depending on the subclass;
	 * guaranteed non-empty by the constructor.
	 */
	private final String[] mIds;

	/**
	 * Folder ids that need an access check before editing; empty for a single-mail factory and for
	 * every thread factory.
	 */
	private final long[] mFolders;

	protected EditorFactory(String[] ids, long[] folders) {
		if (ids == null || ids.length == 0) {
			throw new IllegalArgumentException("Empty ids");
		}
		mIds = ids;
		mFolders = folders;
	}

	public String[] getIds() {
		return Arrays.copyOf(mIds, mIds.length);
	}

	public long[] getFolders() {
		return Arrays.copyOf(mFolders, mFolders.length);
	}

	@Keep
	public int getCount() {
		return mIds.length;
	}

	public abstract Editor<? extends Editor<?>> edit(DataManager dataManager);

	/**
	 * Adds one folder access check to the editor for each stored folder; with an empty folder
	 * array the editor gets no checks.
	 */
	protected void configureAccessChecks(Editor<? extends Editor<?>> editor) {
		for (long folder : getFolders()) {
			editor.withFolderAccessCheck(folder);
		}
	}

	public abstract EntityAction.Entity getEntity();

	public abstract void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder holder, CommandCompleteListener2 callback,
													  CheckSenderInAddressBookCompleteDialog.ProgressHandler progressHandler) throws AccessibilityException;

	public abstract boolean isHeaderEdited(MailViewFragment.HeaderInfo headerInfo);

	public static class MailsEditorFactory extends EditorFactory {

		private static final long serialVersionUID = -622402455529740785L;

		/**
		 * A single mail with no folders, so configureAccessChecks adds nothing for editors built
		 * from it.
		 */
		public MailsEditorFactory(String id) {
			super(new String[]{id}, new long[0]);
		}

		public MailsEditorFactory(String[] ids, long[] folders) {
			super(ids, folders);
		}

		@Override
		public Editor<? extends Editor<?>> edit(DataManager dataManager) {
			// Raw Editor type from the mail manager; access checks are added before it is
			// returned, so callers always receive a configured editor.
			Editor editor = dataManager.getMailManager().edit(getIds());
			configureAccessChecks(editor);
			return editor;
		}

		@Override
		public void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder holder, CommandCompleteListener2 callback,
												 CheckSenderInAddressBookCompleteDialog.ProgressHandler progressHandler) throws AccessibilityException {
			dataManager.checkMailsSenderInAddressbook(holder, callback, progressHandler, getIds());
		}

		@Override
		public boolean isHeaderEdited(MailViewFragment.HeaderInfo headerInfo) {
			// Matches the header's mail message id against the selection by equals, e.g. ids
			// {"m1","m2"} and header id "m2" gives true.
			return Arrays.asList(getIds()).contains(headerInfo.getMailMessageId());
		}

		@Override
		public EntityAction.Entity getEntity() {
			return EntityAction.Entity.MAIL;
		}
	}

	public static class ThreadEditorFactory extends EditorFactory {

		/**
		 * Thread selections never carry folders, so their editors get no folder access checks.
		 */
		public ThreadEditorFactory(String[] ids) {
			super(ids, new long[0]);
		}

		@Override
		public Editor<? extends Editor<?>> edit(DataManager dataManager) {
			Editor editor = dataManager.getThreadManager().edit(getIds());
			configureAccessChecks(editor);
			return editor;
		}

		@Override
		public void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder holder, CommandCompleteListener2 callback,
												 CheckSenderInAddressBookCompleteDialog.ProgressHandler progressHandler) throws AccessibilityException {
			dataManager.checkThreadsSenderInAddressbook(holder, callback, progressHandler, getIds());
		}

		@Override
		public boolean isHeaderEdited(MailViewFragment.HeaderInfo headerInfo) {
			// Unlike the mail factory, this compares the header's thread id, so any message in a
			// selected thread counts as edited.
			return Arrays.asList(getIds()).contains(headerInfo.getThreadId());
		}

		@Override
		public EntityAction.Entity getEntity() {
			return EntityAction.Entity.THREAD;
		}
	}

}
