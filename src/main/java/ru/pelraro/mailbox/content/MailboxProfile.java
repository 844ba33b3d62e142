/*
 * Holds one mail account's settings as an OrmLite row in the accounts table, keyed by login, plus
 * an in-memory password that has no column. Static helpers read per-account flags (unauthorized,
 * deleted) from account user data under the account type used throughout, and install the
 * account's auth token as a browser cookie. The transport is changed only through switchTransport,
 * which returns a copy instead of mutating a shared instance. Each TransportType constant builds
 * its own Transport and runs its own hook when applied. Profiles sort by order number, while
 * equality uses only login and password.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AppConfig;
import ru.pelraro.mailbox.cmd.imap.ImapTransport;
import ru.pelraro.mailbox.content.impl.HttpTransport;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SettingsUtil;

/**
 * Этот класс хранит профайл аккаунта, указанный пользователем
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
@LogConfig(logTag = "MailboxProfile", logLevel = Level.OFF)
public class MailboxProfile implements BaseColumns, Serializable, Comparable<MailboxProfile>, Identifier<String> {
    public static final String TABLE_NAME = "accounts";
    private static final long serialVersionUID = -1047220546219729049L;

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.accounts";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.accounts";
    public static final String CONTENT_URI_PATH = "account";
    public static final String KEY = "password";

    public static final String COL_NAME_ACCOUNT_TYPE = "type";
    public static final String COL_NAME_ACTIVE_COOKIE = "active_session";
    public static final String COL_NAME_TRANSPORT_TYPE = "transport_type";
    public static final String COL_NAME_ORDER_NUMBER = "order_number";
    public static final String COL_NAME_SETTINGS_SYNCED = "settings_synced";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public static final String ACCOUNT_KEY_DELETED = "account_key_deleted";
    public static final String ACCOUNT_VALUE_DELETED = "account_value_deleted";
    public static final String ACCOUNT_VALUE_DELETING_ERROR = "account_value_deleting_error";

    public static final String ACCOUNT_KEY_FIRST_NAME = "account_key_first_name";
    public static final String ACCOUNT_KEY_LAST_NAME = "account_key_last_name";
    public static final String ACCOUNT_KEY_PHONE_NUMBER = "account_key_phone_number";

    public static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.content");

    public static final String PASSWORD_FAKE = "SUPER_PUPER_PASSWORD";

    public static final TransportType DEFAULT_TRANSPORT_TYPE = TransportType.HTTP;

    /**
     * The login doubles as the primary key, stored in the _ID column; getId and setId read and
     * write this same field.
     */
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(id = true, columnName = _ID)
    private String mLogin;

    @DatabaseField(columnName = COL_NAME_ORDER_NUMBER)
    private int mOrderNumber;

    @DatabaseField(columnName = COL_NAME_ACCOUNT_TYPE, dataType = DataType.ENUM_STRING)
    private Authenticator.Type mType;

    /**
     * Starts as DEFAULT_TRANSPORT_TYPE (HTTP) until a stored value or switchTransport replaces it.
     */
    @DatabaseField(columnName = COL_NAME_TRANSPORT_TYPE, dataType = DataType.ENUM_STRING)
    private TransportType mTransportType = DEFAULT_TRANSPORT_TYPE;

    @DatabaseField(columnName = COL_NAME_SETTINGS_SYNCED)
    private boolean mIsSynced;

    /**
     * не сохраняем в базу
     */
    private String mPassword;

    /**
     * Only setRefreshed changes this flag, and only to true. Both accessors are synchronized on
     * the instance so the flag is seen consistently across threads.
     */
    private boolean mRefreshed = false;


    /**
     * No-argument constructor that the ORM uses to build an instance before it fills the annotated
     * fields from a row.
     */
    protected MailboxProfile() {
    }

    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    public MailboxProfile(String login) {
        this(login, null);
    }

    /**
     * Copy used by switchTransport; it takes over login, password, order number, type, transport
     * and the refreshed flag.
     */
    private MailboxProfile(MailboxProfile profile) {
        mLogin = profile.mLogin;
        mPassword = profile.mPassword;
        mOrderNumber = profile.mOrderNumber;
        mType = profile.mType;
        mTransportType = profile.mTransportType;
        mRefreshed = profile.mRefreshed;
    }

    public String getLogin() {
        return mLogin;
    }

    @Override
    public String getId() {
        return mLogin;
    }

    @Override
    public void setId(String id) {
        mLogin = id;
    }

    /**
     * Returns this same instance when the transport is unchanged, otherwise a copy with the new
     * transport, so holders of the original keep theirs. Because equals ignores the transport, the
     * copy still equals the original.
     */
    public MailboxProfile switchTransport(TransportType newTransport) {
        if (newTransport == mTransportType) {
            return this;
        } else {
            final MailboxProfile newProfile = new MailboxProfile(this);
            newProfile.setTransportType(newTransport);
            return newProfile;
        }
    }

    private void setTransportType(TransportType transportType) {
        mTransportType = transportType;
    }

    public TransportType getTransportType() {
        return mTransportType;
    }

    public void clearPassword() {
        mPassword = null;
    }

    /**
     * True only when the user data stored under key_unauthorized for this login equals
     * value_unauthorized; a missing value gives false.
     */
    public static boolean isUnauthorized(String login, AccountManagerFacade accountManagerFacade) {
        return "value_unauthorized".equals(
                accountManagerFacade.getUserData(
                        new Account(login, "gmail.google.mail.app"), "key_unauthorized"));
    }

    /**
     * @return пароль аккаунта
     */
    public String getPassword() {
        return mPassword;
    }

    public void setActiveSessionGlobally(Context context) {
        setActiveSessionGlobally(context, mLogin);
    }

    /**
     * Static synchronized, so calls through this entry point are serialized on the class lock
     * before the session cookie is installed.
     */
    public static synchronized void setActiveSessionGlobally(Context context,
                                                             String login) {
        setUpSessionInBrowser(context, login);
    }

    public static Uri getContentUri() {
        return Uri.withAppendedPath(MailboxProfile.CONTENT_URI, MailboxProfile.CONTENT_URI_PATH);
    }

    public static Uri getContentUri(String id) {
        return Uri.withAppendedPath(MailboxProfile.CONTENT_URI, MailboxProfile.CONTENT_URI_PATH + '/' + id);

    }

    /**
     * Mixes only login and password with factor 31, the same fields equals compares; with both
     * null the result is 31 * 31 = 961.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result += 31 + (mLogin == null ? 0 : mLogin.hashCode());
        result = result * 31 + (mPassword == null ? 0 : mPassword.hashCode());
        return result;
    }

    /**
     * Null-safe comparison of login and password only; order number, type, transport and flags
     * play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        if (!(o instanceof MailboxProfile)) {
            return false;
        }

        final MailboxProfile other = (MailboxProfile) o;
        if (mLogin == null) {
            if (other.mLogin != null) {
                return false;
            }
        } else if (!mLogin.equals(other.mLogin)) {
            return false;
        }

        if (mPassword == null) {
            if (other.mPassword != null) {
                return false;
            }
        } else if (!mPassword.equals(other.mPassword)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "MailboxProfile@ " + System.identityHashCode(this) + "{" +
                "mLogin='" + mLogin + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mTransportType=" + mTransportType +
                '}';
    }

    public void setUpSessionInBrowser(Context context) {
        setUpSessionInBrowser(context, mLogin);
    }

    @SuppressWarnings("deprecation")
    public static void setUpSessionInBrowser(Context context, String login) {
        if (!TextUtils.isEmpty(login)) {
            String authToken = Authenticator.getAccountManagerFacade(context)
                    .getUserData2(new Account(login, "gmail.google.mail.app"), "ru.pelraro");
            String domain = AppConfig.SERVER_CONFIG.getCookieDomain();

            // CookieSyncManager.getInstance() fails unless createInstance has run first, so this
            // call must stay ahead of the sync below.
            CookieSyncManager.createInstance(context);
            // Clearing every cookie first leaves only this login's session cookies in the WebView
            // store.
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setCookie("https://" + domain, "Mpop=" + authToken + "; path=" + "/" + "; domain=" + domain + "; Secure");
            CookieManager.getInstance().setCookie("https://." + domain, "Mpop=" + authToken + "; path=" + "/" + "; domain=." + domain + "; Secure");
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * False for an empty login; otherwise true only if the stored deletion status equals
     * ACCOUNT_VALUE_DELETED.
     */
    public static boolean isAccountDeleted(AccountManagerFacade accountManager, String login) {
        if (TextUtils.isEmpty(login)) {
            return false;
        }
        String accountDeletedStatus = accountManager.getUserData(
                new Account(login, "gmail.google.mail.app"), MailboxProfile.ACCOUNT_KEY_DELETED);
        return ACCOUNT_VALUE_DELETED.equals(accountDeletedStatus);
    }

    /**
     * Returns the raw deletion status for the login, or null for an empty login, so callers can
     * tell other stored values apart from ACCOUNT_VALUE_DELETED.
     */
    public static String getAccountDeletingStatus(AccountManagerFacade accountManager, String login) {
        if (TextUtils.isEmpty(login)) {
            return null;
        }
        return accountManager.getUserData(
                new Account(login, "gmail.google.mail.app"), MailboxProfile.ACCOUNT_KEY_DELETED);
    }

    /**
     * Ascending by order number; Integer.compareTo avoids the overflow that subtracting the two
     * ints could hit.
     */
    @Override
    public int compareTo(MailboxProfile another) {
        return Integer.valueOf(mOrderNumber).compareTo(another.mOrderNumber);
    }

    /**
     * Matches on login. A null currentPassword skips the password test, so any stored password,
     * even null, passes. mLogin must be non-null or this throws.
     */
    public boolean equals(String currentLogin, String currentPassword) {
        return mLogin.equals(currentLogin)
                && (currentPassword == null || currentPassword.equals(mPassword));
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }

    public synchronized boolean isRefreshed() {
        return mRefreshed;
    }

    public Authenticator.Type getType() {
        return mType;
    }

    public MailboxProfile setType(Authenticator.Type type) {
        mType = type;
        return this;
    }

    public synchronized void setRefreshed() {
        mRefreshed = true;
    }

    public boolean isSynced() {
        return mIsSynced;
    }

    public void setIsSynced(boolean isSynced) {
        mIsSynced = isSynced;
    }

    /**
     * The empty-login test runs first, so no account lookup is made for an empty login.
     */
    public boolean isValid(AccountManagerFacade accountManagerFacade) {
        return !TextUtils.isEmpty(mLogin) && !isUnauthorized(mLogin, accountManagerFacade);
    }

    /**
     * HTTP registers the account with SettingsUtil when applied, and IMAP unregisters it.
     */
    public enum TransportType {
        HTTP {
            @Override
            public Transport createTransport() {
                return new HttpTransport();
            }

            @Override
            public void onTransportApplied(Context context, MailboxProfile account) {
                SettingsUtil.registerAccount(context, account);
            }
        },
        IMAP {
            @Override
            public Transport createTransport() {
                return new ImapTransport();
            }

            @Override
            public void onTransportApplied(Context context, MailboxProfile account) {
                SettingsUtil.unregisterAccount(context, account);
            }
        };

        public abstract Transport createTransport();

        public abstract void onTransportApplied(Context context, MailboxProfile account);
    }
}
