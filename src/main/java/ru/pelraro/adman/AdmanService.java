/*
 * Concrete ad service that fills in the app-specific hooks of the base service. It takes its
 * database helper from the application object and limits section downloads to one per update
 * interval, using a timestamp kept in the default preferences. It builds the request URL from a
 * host that preferences can configure, the ad slot and the device's account names. Before the base
 * class dispatches each intent, it caches two distributor values and stores one of them in
 * preferences.
 */
package ru.pelraro.adman;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.List;

import gmail.google.mail.app.R;

import ru.pelraro.Distributors;
import ru.pelraro.MailApplication;
import ru.pelraro.adman.cache.DatabaseHelper;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

public class AdmanService extends BaseAdmanService {

    @Override
    protected DatabaseHelper getDatabaseHelper() {
        // Requires the application context to be a MailApplication; any other application class
        // throws ClassCastException.
        return ((MailApplication) getApplicationContext()).getAdmanDataBaseHelper();
    }

    @Override
    protected boolean isDownloadNeeded() {
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
        long lastLoad = prefer.getLong("adman_loading_time_key", 0);
        // True only when more than UPDATE_SECTIONS_INTERVAL has passed and the adman_enable
        // resource is true. With no saved time the default 0 makes the elapsed time huge, so the
        // first check passes. For example, a load 30 minutes ago gives 1,800,000 ms, which is not
        // above 3,600,000, so the result is false.
        return System.currentTimeMillis() - lastLoad > AdmanService.UPDATE_SECTIONS_INTERVAL &&
                getResources().getBoolean(R.bool.adman_enable);
    }

    @Override
    protected void saveLoadingTime() {
        // The base class calls this only after a successful section load and save, so a failed
        // load is retried on the next request.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putLong("adman_loading_time_key", System.currentTimeMillis())
                .apply();
    }

    @Override
    protected Uri.Builder createUrlBuilder() {
        // The base scheme and host come from the provider, which is keyed by "adman" and given the
        // default scheme and host resources; the path then becomes mobile/<slot>.
        Uri.Builder builder = new PreferenceHostProvider(this,
                "adman",
                R.string.rb_default_scheme,
                R.string.rb_default_host).getUrlBuilder();
        builder.appendPath("mobile").appendPath(getSlot());
        // The email parameter is always added; with no matching accounts its value is an empty
        // string.
        builder.appendQueryParameter("email", getAccountEmails());
        return builder;
    }

    private String getAccountEmails(){
        StringBuilder emails = new StringBuilder();
        // This runs inside the base loader's try block, which catches a SecurityException from
        // this lookup and skips that load.
        Account[] accounts = AccountManager.get(getApplication()).getAccountsByType("gmail.google.mail.app");

        for(int i = 0 ; i < accounts.length; ++i){
            // A comma goes only between names, so accounts a and b give "a,b".
            if (emails.length() > 0) {
                emails.append(",");
            }
            emails.append(accounts[i].name);
        }
        return emails.toString();
    }

    @Override
    protected String getSlot() {
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the adman_default_slot resource when no slot has been saved.
        return prefer.getString("adman_slot_key",
                getString(R.string.adman_default_slot));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both values are read before super.onHandleIntent so the caches are filled before any
        // action is dispatched.
        String firstDistributor = Distributors.getFirstDistributor(getApplicationContext());
        String secondDistributor = Distributors.getSecondDistributor(getApplicationContext());
        // The first distributor is cached as sub2 and the second as sub1; only the second is also
        // written to preferences.
        Distributors.setCachedSub2(firstDistributor);
        Distributors.setCachedSub1(secondDistributor);
        savePubnativeId(secondDistributor);
        super.onHandleIntent(intent);
    }

    private void savePubnativeId(String value) {
        final Context ctx = getApplicationContext();
        final SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefer.edit().putString("key_pref_pubnative_id", value).apply();
    }

    /**
     * @return the ad sections last loaded from the server, as the local database keeps them.
     */
    public static List<Section> getSections(Context context) {
        return ((MailApplication) context.getApplicationContext()).getAdmanDataBaseHelper().getSections();
    }
}
