/*
 * Holds the serializable actions a plate can run, each carried out in execute with the host
 * activity and the plate. Counted subclasses first call CountedPlateAction, which marks the
 * plate's counter as shown, then start a share, invite, account, threads, test-page, store or
 * feedback step; the share and invite actions for two of them also close the counter. Stub,
 * RequestPermissions, GooglePlus, DefaultClose and CustomPlateAction extend the base directly and
 * skip the shown mark.
 */
package ru.pelraro.fragments.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.chrometabs.CustomTabsHelper;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.impl.AdsManagerImpl;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Serializable action executed for a plate.
 */
@LogConfig(logLevel = Level.D, logTag = "PlatePendingAction")
public abstract class PlatePendingAction implements Serializable {
    /**
     * Each implementation decides whether it uses the plate, the activity or both.
     */
    abstract public void execute(FragmentActivity activity, Plate plate);

    public static class Stub extends PlatePendingAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
        }
    }

    public static class IntentShareAction extends CountedPlateAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            // Falls back to a resource link when the plate has no tracking URL; the message text
            // and the chooser title also come from resources.
            String shareLinkUrl = plate.getTrackingUrl() == null ? activity.getString(R.string.intent_share_link_url) : plate.getTrackingUrl();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.intent_share_msg_text, shareLinkUrl));
            intent.setType("text/plain");
            // Restricts the send to the package of the plate's share type, so only that app can
            // take it.
            intent.setPackage(plate.getSocialShareType().getPkg());
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.intent_share_button_ok)));
            // The counter is closed right after the chooser starts, without waiting for the share
            // to finish.
            plate.getCalculator(activity.getApplication()).getCounter().close();
        }
    }

    public static class FacebookShareAction extends CountedPlateAction {
        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);

            String link = activity.getString(R.string.fb_invite_applink);
            String img = activity.getString(R.string.fb_invite_logo_url);

            // Builds an app invite from the app link and preview image, both taken from string
            // resources, and shows the SDK dialog.
            AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(link).setPreviewImageUrl(img).build();

            AppInviteDialog.show(activity, content);
            plate.getCalculator(activity.getApplication()).getCounter().close();
        }
    }

    public static class GoogleShareAction extends CountedPlateAction {
        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            // The title, message, custom image and analytics id come from resources; the deep link
            // is fixed.
            final Intent intent = new AppInviteInvitation
                    .IntentBuilder(activity.getString(R.string.google_invite_dlg_title))
                    .setMessage(activity.getString(R.string.google_invite_dlg_msg))
                    .setDeepLink(Uri.parse("ru.pelraro.mailapp.SplashScreenActivity://login"))
                    .setCustomImage(Uri.parse(activity.getString(R.string.google_invite_logo_url)))
                    .setGoogleAnalyticsTrackingId(activity.getString(R.string.ga_trackingId))
                    .build();
            // The result comes back to the activity's onActivityResult under the GOOGLE_SHARE
            // request code.
            activity.startActivityForResult(intent, RequestCode.GOOGLE_SHARE.id());
        }
    }

    public static class RequestPermissions extends PlatePendingAction {
        private final Permission mPermission;

        public RequestPermissions(Permission permission) {
            mPermission = permission;
        }

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            // Hands the stored permission to the list fragment's requester with argument 0; the
            // plate itself is not used.
            new MailsListFragment.PermissionRequester(activity, mPermission).requestPermission(0);
        }
    }

    public static class EnableThreads extends CountedPlateAction {
        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            // Uses the application context, so the setting change does not depend on the activity.
            ThreadPreferenceActivity.enableThreads(activity.getApplicationContext());
        }
    }

    public static class AddMailBox extends CountedPlateAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            addMailboxAccount(activity, plate);
        }

        private void addMailboxAccount(FragmentActivity activity, Plate plate) {
            // The bundle is null when more than one account matches, leaving the add flow without
            // preset values.
            Bundle bundle = buildAccountBundle(activity, plate.getDomains());
            MailApplication application = ((MailApplication) activity.getApplicationContext());
            application.getAccountManagerWrapper().addAccount("gmail.google.mail.app", "ru.pelraro",
                    null, bundle, activity, null, null);
        }

        private Bundle buildAccountBundle(Context context, List<String> domains) {
            Bundle bundle = null;
            // Matches every known account name against the plate's domains; an empty domain list
            // keeps all of them.
            Set<String> allAccounts = PlateShownChecker.getAllAccountNames(context);
            Set<String> filteredAccounts = new HashSet<>(allAccounts);
            CollectionUtils.filter(filteredAccounts, new DomainPredicate(new HashSet<>(domains)));
            // Exactly one match pre-fills its login, account type and mail service. No match skips
            // the service chooser with the default type and the OTHER service. Two or more matches
            // return null.
            boolean accountChooserAllowed = filteredAccounts.size() == 1;
            if (accountChooserAllowed) {
                bundle = new Bundle();
                // The single name is taken from the filtered copy, leaving the full account set
                // untouched.
                String emailAddress = filteredAccounts.iterator().next();
                bundle.putString("add_account_login", emailAddress);
                Authenticator.Type type = Authenticator.getAccountType(emailAddress, null);
                bundle.putString("mailru_accountType", type.toString());
                // The account type and the service are both derived from the address itself.
                bundle.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.fromAccount(emailAddress).getService());
            } else if (filteredAccounts.size() == 0){
                bundle = new Bundle();
                bundle.putBoolean("skip_service_chooser", true);
                bundle.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
                bundle.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.OTHER.getService());
            }
            return bundle;
        }

        private static class DomainPredicate implements Predicate {
            private Set<String> domains;

            public DomainPredicate(HashSet<String> domains) {
                this.domains = domains;
            }

            @Override
            public boolean evaluate(Object obj) {
                // CollectionUtils.filter keeps the elements for which this returns true, so
                // non-matching names are removed from the copy.
                return matchesDomain((String) obj);
            }

            public boolean matchesDomain(String email) {
                String[] arr = email.split("@");
                String domain = arr[arr.length - 1];
                return domains.contains(domain) || domains.isEmpty();
            }
        }
    }

    public static class AddGoogle extends CountedPlateAction {
        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            addGoogleAccount(activity);
        }

        private void addGoogleAccount(FragmentActivity activity) {
            Bundle bundle = new Bundle();
            Set<String> googleAccounts = PlateShownChecker.getGoogleAccountNames(activity);
            // The login is pre-filled only when there is exactly one Google account; the OAuth
            // type and GOOGLE service are always set.
            boolean accountChooserAllowed = googleAccounts.size() == 1;
            if (accountChooserAllowed) {
                bundle.putString("add_account_login", googleAccounts.iterator().next());
            }
            bundle.putString("mailru_accountType", Authenticator.Type.OAUTH.toString());
            bundle.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.GOOGLE.getService());
            MailApplication application = ((MailApplication) activity.getApplicationContext());
            application.getAccountManagerWrapper().addAccount("gmail.google.mail.app", "ru.pelraro",
                    null, bundle, activity, null, null);
        }

    }

    public static class TryBeta extends CountedPlateAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            openBetaPage(activity);
        }

        private void openBetaPage(FragmentActivity activity) {
            // The link is a fixed prefix plus this app's package name, opened through the custom
            // tabs helper.
            CustomTabsHelper.openLink(activity, "https://play.google.com/apps/testing/" + activity.getPackageName());
        }
    }

    public static class GooglePlus extends PlatePendingAction {
        private static final long serialVersionUID = -54337388827326654L;
        /**
         * Being transient, the intent is dropped on serialization, so a restored action does
         * nothing until setIntent is called again.
         */
        private transient Intent intent;

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            if (intent != null) {
                // The result returns under the PLUS_ONE request code.
                activity.startActivityForResult(intent, RequestCode.PLUS_ONE.id());
            }
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }
    }

    public static class OpenMarket extends CountedPlateAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            String packageName = activity.getString(R.string.package_name);
            // Gets the store intent for the package name read from resources, not from the running
            // package.
            Intent rateIntent = AdsManagerImpl.AdsLinkCompleteListener.getMarketIntent(activity.getApplication(), packageName);
            activity.startActivity(rateIntent);
        }
    }

    public static class OpenFeedback extends CountedPlateAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            // The feedback action string comes from resources, and the intent carries the default
            // category.
            activity.startActivity(new Intent(activity.getString(R.string.action_feedback))
                    .addCategory(Intent.CATEGORY_DEFAULT));
        }
    }

    public static class DefaultClose extends PlatePendingAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            // Closes the counter without marking it shown first.
            plate.getCalculator(activity.getApplication()).getCounter().close();
        }
    }

    public static class CustomPlateAction extends PlatePendingAction {
        /**
         * Index into the plate's custom buttons, fixed when the action is created.
         */
        private int buttonIndex;

        public CustomPlateAction(int buttonIndex) {
            this.buttonIndex = buttonIndex;
        }

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            Intent intent = buildIntent(plate);
            if (intent != null) {
                // A null intent, from missing plate info or an index past the list, starts
                // nothing; otherwise a chooser with an empty title opens.
                activity.startActivity(Intent.createChooser(intent, ""));
            }
        }

        private Intent buildIntent(Plate plate) {
            Intent intent = null;
            CustomPlateInfo plateInfo = plate.getCustomPlateInfo();
            // With two buttons, index 1 is the last usable one; index 2 fails the size check and
            // yields null.
            if (plateInfo != null && plateInfo.getButtons().size() > buttonIndex) {
                CustomPlateInfo.Button button = plateInfo.getButtons().get(buttonIndex);
                intent = new Intent(button.getIntent().getAction());
                // Each optional part is applied only when non-empty, and the component only when
                // both package and class are given; extras are copied as string values.
                if (!TextUtils.isEmpty(button.getIntent().getUri())) {
                    intent.setData(Uri.parse(button.getIntent().getUri()));
                }
                if (!TextUtils.isEmpty(button.getIntent().getCategory())) {
                    intent.addCategory(button.getIntent().getCategory());
                }
                if (!TextUtils.isEmpty(button.getIntent().getType())) {
                    intent.setType(button.getIntent().getType());
                }
                if (!TextUtils.isEmpty(button.getIntent().getComponentClassName()) && !TextUtils.isEmpty(button.getIntent().getComponentPackage())) {
                    intent.setComponent(new ComponentName(button.getIntent().getComponentPackage(), button.getIntent().getComponentClassName()));
                }
                if (button.getIntent().getExtras().size() > 0) {
                    for (Map.Entry<String, String> extra : button.getIntent().getExtras().entrySet()) {
                        intent.putExtra(extra.getKey(), extra.getValue());
                    }
                }
            }
            return intent;
        }

    }

    abstract static class CountedPlateAction extends PlatePendingAction {
        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            Context context = activity.getApplicationContext();
            // Marks the plate's counter as shown through the application context; subclasses call
            // this before their own step.
            plate.getCalculator(context).getCounter().onShown();
        }
    }

}
