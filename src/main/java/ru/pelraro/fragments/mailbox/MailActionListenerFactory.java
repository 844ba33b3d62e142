/*
 * Declares a source of click listeners for mailbox actions: marking or unmarking an item by a
 * MarkOperation, and opening a folder, thread, mail, sender or label by its identifier.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.cmd.MarkOperation;

public interface MailActionListenerFactory {
	
	View.OnClickListener getMarkClickListener(MarkOperation operation, Comparable<?> id);

	View.OnClickListener getUnmarkClickListener(MarkOperation operation, Comparable<?> id);

	View.OnClickListener getFolderClickListener(Comparable<?> folderId);
	
	View.OnClickListener getThreadClickListener(Comparable<?> id);

	View.OnClickListener getMailClickListener(Comparable<?> id);
	
	View.OnClickListener getSenderClickListener(Comparable<?> id);
	
	View.OnClickListener getLabelClickListener(Comparable<?> id);
}
