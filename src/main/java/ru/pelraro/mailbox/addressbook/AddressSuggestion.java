/*
 * Holds one autocomplete suggestion: the address, display name, ranking priority and the match
 * type that found it. It can be built from raw values or copied from a Contact. Equality and hash
 * use only the email, so a set keeps one suggestion per address, whatever its type or priority.
 */
package ru.pelraro.mailbox.addressbook;

import ru.pelraro.mailbox.content.contact.Contact;

public class AddressSuggestion {
    public String email;
    public String displayName;
    public Integer priority;
    public AddressbookAutoCompleteAdapter.SudggestionType type;

    public AddressSuggestion() {
    }

    public AddressSuggestion(String email, String displayName, int priority, AddressbookAutoCompleteAdapter.SudggestionType type) {
        super();
        this.displayName = displayName;
        this.email = email;
        this.priority = priority;
        this.type = type;
    }

    public AddressSuggestion(Contact contact, AddressbookAutoCompleteAdapter.SudggestionType type) {
        super();
        this.email = contact.getEmail();
        this.displayName = contact.getDisplayName();
        // The int priority is boxed into an Integer here, and ContactComparator orders suggestions
        // by these values.
        this.priority = contact.getPriority();
        this.type = type;
    }

    @Override
    public int hashCode() {
        return email.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AddressSuggestion other = (AddressSuggestion) obj;
        return email.equals(other.email);
    }

    @Override
    public String toString() {
        return email + " : " + displayName + " : " + priority + " : " + type;
    }
}
