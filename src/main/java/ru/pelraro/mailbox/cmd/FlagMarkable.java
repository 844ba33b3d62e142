/*
 * Contract for entities that carry a flagged state and name the field that stores it.
 */
package ru.pelraro.mailbox.cmd;

public interface FlagMarkable {
	boolean isFlagged();
	void setFlagged(boolean isFlagged);
	String getFlagMarkableFieldName();
}
