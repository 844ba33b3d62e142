/*
 * Base ContentProvider used only to hold an OrmLite database helper for the process: onCreate
 * stores whatever the subclass's initHelper returns, and all four data methods throw
 * UnsupportedOperationException. Other code reaches the helper through the static lookups, which
 * find the provider by authority and take its in-process instance. reopenDatabase swaps in a fresh
 * helper, after which getDataBaseHelper returns the new one.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "OrmContentProvider", logLevel = Level.I)
public abstract class OrmContentProvider extends ContentProvider {

    private OrmLiteSqliteOpenHelper mDataBaseHelper;

    public OrmContentProvider() {
    }

    /**
     * Always reports success; a null helper from initHelper is caught only later, by the static
     * getDataBaseHelper.
     */
    @Override
    public boolean onCreate() {
        mDataBaseHelper = initHelper();
        return true;
    }

    @SuppressWarnings("UnusedDeclaration")
    public OrmLiteSqliteOpenHelper getDataBaseHelper() {
        return mDataBaseHelper;
    }

    /**
     * @deprecated use a Dao class instead
     */
    @Override
    @Deprecated
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    /**
     * @deprecated use a Dao class instead
     */
    @Override
    @Deprecated
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    /**
     * @deprecated use a Dao class instead
     */
    @Override
    @Deprecated
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    /**
     * @deprecated use a Dao class instead
     */
    @Override
    @Deprecated
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

   /**
     * Inits helper to the class
     */
    public abstract OrmLiteSqliteOpenHelper initHelper();

    /**
     * getLocalContentProvider yields the provider object only when it runs in this process. A
     * provider of another class gets its own message; any other failure, such as no provider
     * registered under that name, is wrapped in a generic RuntimeException.
     */
    public static OrmContentProvider getFromContext(Context context, final String providerName) {
        try {
            return (OrmContentProvider) context.getContentResolver()
                    .acquireContentProviderClient(providerName)
                    .getLocalContentProvider();
        } catch (ClassCastException e) {
            throw new RuntimeException(String.format("Content provider '%s' is not OrmContentProvider implementation", providerName), e);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Cannot return provider for %s", providerName), e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context,
                                                            String providerName) {
        // Throws a NullPointerException naming the provider and package instead of returning a
        // null helper.
        OrmLiteSqliteOpenHelper dataBaseHelper = getFromContext(context, providerName).getDataBaseHelper();
        if (dataBaseHelper == null) {
            throw new NullPointerException(String.format("OpenHelper for content provider '%s' on package %s is null", providerName, context.getPackageName()));
        }
        return dataBaseHelper;
    }

    /**
     * Replaces the stored helper with a new initHelper result and returns it, so later
     * getDataBaseHelper calls see the new one.
     */
    public OrmLiteSqliteOpenHelper reopenDatabase() {
        mDataBaseHelper = initHelper();
        return mDataBaseHelper;
    }

    public static OrmLiteSqliteOpenHelper reopenDatabase(Context context,
                                                         String providerName) {
        return getFromContext(context, providerName).reopenDatabase();
    }
}
