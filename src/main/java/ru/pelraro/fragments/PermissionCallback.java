package ru.pelraro.fragments;

import ru.pelraro.mailbox.content.Permission;

/**
 * Receives the Permission that a request result refers to.
 */
public interface PermissionCallback {
    void onPermissionResult(Permission permission);
}
