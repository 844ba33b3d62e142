/*
 * Wraps a query string as a list item that always reports the READ_CONTACTS permission and
 * displays that string.
 */
package ru.pelraro.mailbox.addressbook;

import ru.pelraro.mailbox.content.Permission;

public class PermissionItem {

    private final String value;

    public PermissionItem(String value) {
        this.value = value;
    }

    public Permission getPermission() {
        return Permission.READ_CONTACTS;
    }

    @Override
    public String toString() {
        return value;
    }
}
