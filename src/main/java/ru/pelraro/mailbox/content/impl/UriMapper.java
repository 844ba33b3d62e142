package ru.pelraro.mailbox.content.impl;

import android.content.UriMatcher;
import android.net.Uri;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Maps content URIs of the gmail.google.mail.app.content authority to MIME types and builds the
 * folder and filter URIs.
 */
public class UriMapper {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.";

    private static final int FOLDERS = 1;
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int ACCOUNTS = 8;
    private static final int ACCOUNT_ID = 9;
    private static final int SESSIONS = 10;
    private static final int SESSION_ID = 11;
    private static final int FILTERS = 14;
    private static final int THREAD_REPRESENTATION = 15;
    private static final int THREAD_REPRESENTATION_ID = 16;
    private static final int CONFIGURATION_CONTENT = 17;
    private static final int CONFIGURATION_CONTENT_ID = 18;
    private static final int CONTACTS_ALL = 19;

    /**
     * Nothing matched returns NO_MATCH, which falls to the default branch and throws.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("gmail.google.mail.app.content", "account", ACCOUNTS);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*", ACCOUNT_ID);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/session", SESSIONS);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/session/*", SESSION_ID);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/folder", FOLDERS);
        // '#' only matches digits, so folder, mail and attachment ids in these paths must be
        // numeric. '*' matches any single segment.
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/folder/#", MAILS);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/mail", MAILS_ALL);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/mail/#", MAIL_ID);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/mail/#/body", MAIL_BODY_ID);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/mail/#/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/mail/#/attachment/#", MAIL_ATTACHE_ID);
        // Registered with a trailing slash, unlike the two contacts patterns, which are registered
        // both with and without one.
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/filters/", FILTERS);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/thread_representation", THREAD_REPRESENTATION);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/thread_representation/*", THREAD_REPRESENTATION_ID);
        sUriMatcher.addURI("gmail.google.mail.app.content", "configuration", CONFIGURATION_CONTENT);
        sUriMatcher.addURI("gmail.google.mail.app.content", "configuration/*", CONFIGURATION_CONTENT_ID);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/contacts", CONTACTS_ALL);
        sUriMatcher.addURI("gmail.google.mail.app.content", "account/*/contacts/", CONTACTS_ALL);
    }


    String getContentType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
            case ACCOUNTS:
                type = CONTENT_TYPE + "accounts";
                break;
            case ACCOUNT_ID:
                type = CONTENT_ITEM_TYPE + "accounts";
                break;
            case SESSIONS:
                type = CONTENT_TYPE + "sessions";
                break;
            case SESSION_ID:
                type = CONTENT_ITEM_TYPE + "sessions";
                break;
            case FOLDERS:
                type = CONTENT_TYPE + "folder";
                break;
            case MAILS_ALL:
                type = CONTENT_TYPE + "mail_message";
                break;
            case MAILS:
                type = CONTENT_TYPE + "mail_message";
                break;
            case MAIL_ID:
                type = CONTENT_ITEM_TYPE + "mail_message";
                break;
            case MAIL_BODY_ID:
                type = CONTENT_ITEM_TYPE + "mail_message_content";
                break;
            // Attachment URIs get the bare prefixes with no suffix.
            case MAIL_ATTACHES:
                type = CONTENT_TYPE;
                break;
            case MAIL_ATTACHE_ID:
                type = CONTENT_ITEM_TYPE;
                break;
            case FILTERS:
                type = CONTENT_TYPE + "filters_table";
                break;
            case THREAD_REPRESENTATION:
                type = CONTENT_TYPE + "mail_thread_representation";
                break;
            case THREAD_REPRESENTATION_ID:
                type = CONTENT_ITEM_TYPE + "mail_thread_representation";
                break;
            case CONFIGURATION_CONTENT:
                type = CONTENT_TYPE + "configuration";
                break;
            // Item URIs of configuration get the dir type here, the same as the collection.
            case CONFIGURATION_CONTENT_ID:
                type = CONTENT_TYPE + "configuration";
                break;
            case CONTACTS_ALL:
                type = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.contacts.contact";
                break;
            default:
                // Runs the match a second time only to report the value in the message.
                throw new IllegalArgumentException("Unsupported uri " + uri + ", matched value = " + sUriMatcher.match(uri));
        }
        return type;
    }

    public static Uri getFolderContentUri(String accountName) {
        return Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, accountName + "/folder");
    }

    public static Uri getFolderItemUri(String accountName, String folderId) {
        // appendEncodedPath adds folderId as is, so it must already be URI encoded.
        return getFolderContentUri(accountName).buildUpon().appendEncodedPath(folderId).build();
    }

    public static Uri getFilterContentUri(String accountName) {
        return Uri.withAppendedPath(Filter.CONTENT_URI, accountName + "/filters");
    }

    public static Uri getFilterContentUri() {
        return Uri.withAppendedPath(Filter.CONTENT_URI, "filters");
    }

    /**
     * Uses the literal "any" as the account segment.
     */
    public static Uri getFolderContentUri() {
        return getFolderContentUri("any");
    }
}
