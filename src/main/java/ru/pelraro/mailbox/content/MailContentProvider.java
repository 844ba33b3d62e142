/*
 * Serves the mail database as a content provider and hands ORMLite DAOs to the rest of the app.
 * Request URIs go through one static UriMatcher, and getType turns the matched code into a MIME
 * type. The static getters resolve the database helper by AUTHORITY through getDataBaseHelper and
 * then ask that helper for the DAO of one entity class. Lookup failures come back as null rather
 * than as exceptions, so callers must check the returned DAO.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logLevel = Level.I, logTag = "MailContentProvider")
public class MailContentProvider extends OrmContentProvider {

    /**
     * Codes that sUriMatcher returns for each registered path; they start at 1 and are distinct,
     * so a switch on the match result can tell every path apart.
     */
    private static final int FOLDERS = 1;
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int COLLECTORS = 8;

    public static final String AUTHORITY = "gmail.google.mail.app.content";

    /**
     * Shared by every instance and filled once in the static block; '*' matches any one segment
     * and '#' only digits, so "acc/folder/12" matches MAILS, "acc/folder/inbox" matches nothing,
     * and "acc/mail/abc/body" matches MAIL_BODY_ID.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(0);

    static {
        sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);
        sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*", MAIL_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/body", MAIL_BODY_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/collector", COLLECTORS);
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public OrmLiteSqliteOpenHelper initHelper() {
        // Builds the SQLite helper on the provider's own Context whenever the base class asks for
        // one.
        return new SqliteHelper(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Only folder and mail codes get a type; the attachment and collector codes, like any
        // unmatched URI, fall to default and throw IllegalArgumentException. MAILS and MAILS_ALL
        // share the same directory type.
        int match = sUriMatcher.match(uri);
        String type;
        switch (match) {
            case FOLDERS: {
                type = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.folder";
                break;
            }
            case MAILS: {
                type = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message";
                break;
            }
            case MAILS_ALL: {
                type = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message";
                break;
            }
            case MAIL_ID: {
                type = "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_message";
                break;
            }
            case MAIL_BODY_ID: {
                type = "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_message_content";
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return type;
    }

    /**
     * Unchecked generic accessor behind all the typed getters; the caller's type parameters are
     * not checked against the entity's real ID type, and a SQLException is printed and turned into
     * a null return.
     */
    public static <T, ID> Dao<T, ID> getDao(Context context, Class<T> daoClass) {
        try {
            return getDataBaseHelper(context, AUTHORITY).getDao(daoClass);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each typed getter below only fixes the entity class and its ID type for getDao, so they
     * share its null-on-failure rule.
     */
    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
        return getDao(context, MailBoxFolder.class);
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        return getDao(context, MailMessage.class);
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        return getDao(context, MailMessageContent.class);
    }

    public static Dao<Attach, String> getAttachDao(Context context) {
        return getDao(context, Attach.class);
    }
    
    public static Dao<AttachLink, Integer> getAttachLinkDao(Context context) {
        return getDao(context, AttachLink.class);
    }

    public static Dao<AttachCloud, Integer> getCloudAttachmentsDao(Context context) {
        return getDao(context, AttachCloud.class);
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        return getDao(context, MailboxProfile.class);
    }

    public static Dao<Session, String> getSessionDao(Context context) {
        return getDao(context, Session.class);
    }

    public static Dao<Filter, Integer> getFilterDao(Context context) {
        return getDao(context, Filter.class);
    }

    public static Dao<FilterCondition, Integer> getFilterConditionsDao(Context context) {
        return getDao(context, FilterCondition.class);
    }

    public static Dao<NewMailPush, String> getNotificationsDao(Context context) {
        return getDao(context, NewMailPush.class);
    }

    public static Dao<BannersContent, Integer> getAdvertisingContentDao(Context context) {
        return getDao(context, BannersContent.class);
    }

    public static Dao<AdvertisingBanner, Integer> getAdvertisingBannerDao(Context context) {
        return getDao(context, AdvertisingBanner.class);
    }

    public static Dao<AdsStatistic, Integer> getAdvertisingBannerStatisticDao(Context context) {
        return getDao(context, AdsStatistic.class);
    }

    public static Dao<AdvertisingSettingsImpl, Integer> getAdvertisingSettingsDao(Context context) {
        return getDao(context, AdvertisingSettingsImpl.class);
    }

    public static Dao<AdvertisingUrl, Integer> getAdvertisingUrlDao(Context context) {
        return getDao(context, AdvertisingUrl.class);
    }

    public static Dao<Phone, String> getPhonesDao(Context context) {
        return getDao(context, Phone.class);
    }

    public static Dao<MailThreadRepresentation, Integer> getThreadRepresentationDao(Context context) {
        return getDao(context, MailThreadRepresentation.class);
    }

    public static Dao<MailThread, Integer> getThreadDao(Context context) {
        return getDao(context, MailThread.class);
    }

    /**
     * Does the same lookup as getDao inline, with the same outcome: stack trace printed and null
     * on SQLException.
     */
    public static Dao<ConfigurationContent, Integer> getConfigurationDao(Context context) {
        try {
            return getDataBaseHelper(context, AUTHORITY).getDao(ConfigurationContent.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Dao<Plate, Integer> getPlateDao(Context context) {
        return getDao(context, Plate.class);
    }
}
