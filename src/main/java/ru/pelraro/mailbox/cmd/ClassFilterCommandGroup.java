/*
 * Forms a command group that accepts only commands whose runtime class is one of the configured
 * classes or a subclass of one. The group's acceptsCommand check is answered by scanning that
 * class list.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.content.MailboxContext;

public class ClassFilterCommandGroup extends CommandGroup {

	private final Class<?> [] commandClasses;
	
	public ClassFilterCommandGroup(Context context, MailboxContext mailboxContext, Class<?> commandClass){
		this(context, mailboxContext, false, commandClass);
	}
	
	public ClassFilterCommandGroup(Context context, MailboxContext mailboxContext, boolean notifyProgress, Class<?> commandClass) {
		this(context, mailboxContext, notifyProgress, new Class<?>[]{commandClass});
	}

	public ClassFilterCommandGroup(Context context, MailboxContext mailboxContext, Class<?>[] commandClasses) {
		this(context, mailboxContext, false, commandClasses);
	}
	
	public ClassFilterCommandGroup(Context context,
			MailboxContext mailboxContext, boolean notifyProgress,
			Class<?>[] commandClasses) {
		super(context, mailboxContext, notifyProgress);
		// The array is copied, so later changes to the caller's array do not alter the filter.
		this.commandClasses = Arrays.copyOf(commandClasses, commandClasses.length);
	}

	@Override
	protected boolean acceptsCommand(BaseCommand<?, ?> command) {
		return matchesAnyClass(command.getClass());
	}

	private boolean matchesAnyClass(Class<?> clazz) {
		boolean matches = false;
		for (Class<?> commandClass : commandClasses){
			// isAssignableFrom also matches subclasses, so a filter of BaseCommand accepts every
			// command, while an empty array accepts none.
			if (commandClass.isAssignableFrom(clazz)){
				matches = true;
				break;
			}
		}
		return matches;
	}

	
	
}
