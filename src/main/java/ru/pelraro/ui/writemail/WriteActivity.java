/*
 * Base compose screen. It sets up the layout and toolbar, then has the host fragment run a
 * CreateFragmentEvent that checks authorization and adds the main compose fragment, which
 * subclasses choose through createMainFragment. It also prepares an interstitial for the send
 * location and logs a view event. After a successful send, the activity finishes at once or, if an
 * interstitial can be shown, once it reports done. Back presses go to the compose fragment first,
 * so it can offer a save-draft dialog.
 */
package ru.pelraro.ui.writemail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.InterstitialsFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.MailboxHostFragment;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "WriteActivity")
public class WriteActivity extends AccessActivity implements InterstitialsFragment.Host, NewMailFragment.OnCloseListener {

    /**
     * Builds an explicit intent for the given compose activity class, with the document-task flags
     * applied on newer platforms.
     */
    public static Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        copyIntentWithoutExtras(intent);
        return intent;
    }

    /**
     * Same as createIntent, but for an implicit action intent.
     */
    public static Intent createActionIntent(String action) {
        Intent intent = new Intent(action);
        copyIntentWithoutExtras(intent);
        return intent;
    }

    // On Lollipop and newer each compose screen is opened as its own document task.
    private static void copyIntentWithoutExtras(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
    }

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_message);
        setupToolbar();
        // The fragment is only added on a first start; after recreation the FragmentManager
        // restores the existing compose fragment, and adding another would put a second one in the
        // container.
        if (savedInstanceState == null) {
            MailboxHostFragment mailboxHostFragment = getAccessorFragment();
            // Creation is deferred to an access event, so the authorization check in
            // CreateFragmentEvent runs before any compose fragment exists.
            mailboxHostFragment.postAccessEvent(new CreateFragmentEvent(mailboxHostFragment));
        }
        // Registers an interstitial for the SEND advertising location; onSuccessClose later looks
        // up a fragment tagged INTERSTITIAL and tries to show it.
        InterstitialsFragment.show(this, new SelectInterstitial.Params(Advertising.Location.SEND), false);
        Map<String, String> params = new LinkedHashMap<>();
        // PushReply records, as the string "true" or "false", whether isLaunchFromPush reports a
        // push launch.
        params.put("PushReply", String.valueOf(isLaunchFromPush()));
        if (!((Object) WriteActivity.this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(WriteActivity.this).logEvent("EditMessage_View", params);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
    }

    protected NewMailFragment createMainFragment() throws AccessibilityException {
        return new NewMailFragment();
    }

    @Override
    public void onBackPressed() {
        // The compose fragment lives in fragment_container; it is null if CreateFragmentEvent has
        // not added it yet, and then back behaves normally.
        NewMailFragment mainFragment = (NewMailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // When onPrimaryAction returns false, the save-draft dialog is shown instead of leaving; a
        // true result or a missing fragment falls through to the default back behaviour.
        if (mainFragment != null && !mainFragment.onPrimaryAction()) {
            mainFragment.showSaveDraftDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        // All permissions requested here go out under the single GET_EXTERNAL_STORAGE_PERMISSION
        // request code.
        requestVitalPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // Cancelling the folder login closes the compose screen.
        finish();
    }

    @Override
    public void onInterstitialDone() {
        // Finishes the activity once the interstitial signals it is done; this is the path taken
        // when onSuccessClose managed to show one.
        finish();
    }

    @Override
    public void onSuccessClose() {
        InterstitialsFragment interstitialsFragment = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        // Finishes at once when there is no interstitial, it is not added, or tryShow reports it
        // could not show; otherwise finishing waits for onInterstitialDone.
        if (interstitialsFragment == null || !interstitialsFragment.isAdded() || !interstitialsFragment.tryShow()) {
            finish();
        }
    }

    /**
     * Access event that adds the main compose fragment only after the data manager confirms
     * authorization; if that check throws AccessibilityException, no fragment is added.
     */
    private static class CreateFragmentEvent extends FragmentAccessEvent<MailboxHostFragment> {

        private static final long serialVersionUID = 4707381100629329795L;

        protected CreateFragmentEvent(MailboxHostFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder mainFragmentHolder) throws AccessibilityException {
            getDataManagerOrThrow().checkAuthAccessOrThrow();
            WriteActivity activity = (WriteActivity) getFragmentOrThrow().getActivity();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // commitAllowingStateLoss lets the add go through even if the event runs after the
            // activity's state was saved; the fragment is tagged write_fragment.
            fragmentManager.beginTransaction().add(R.id.fragment_container, activity.createMainFragment(), "write_fragment")
                    .commitAllowingStateLoss();
            // Running pending transactions right away puts the fragment in the container before
            // onEventComplete is reported.
            fragmentManager.executePendingTransactions();
            onEventComplete();
        }
    }
}
