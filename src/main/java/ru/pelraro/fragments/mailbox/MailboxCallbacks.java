/*
 * Callbacks for a primary action, a secondary action and dismissal.
 */
package ru.pelraro.fragments.mailbox;

public interface MailboxCallbacks
{
	public void onPrimaryAction();

	public void onSecondaryAction();

	public void onDismiss();
}
