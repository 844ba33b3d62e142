/*
 * Stand-in for ShortcutBadger's exception (the served ShortcutBadger has no a(Context)).
 */
package me.leolin.shortcutbadger;

public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
