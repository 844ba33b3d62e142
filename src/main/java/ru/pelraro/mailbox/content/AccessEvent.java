/*
 * Combines the listener, access callback, accessibility action, error delegate and Detachable
 * roles into one type.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener2;

public interface AccessEvent<T> extends
		CommandCompleteListener2,
		AccessCallBack,
		AccessibilityAction,
		AccessibilityErrorDelegate,
		Detachable<T> {
}
