/*
 * Turns the new-mail form into a feedback screen: recipient and subject rows are hidden, the body
 * is prefilled with a device and account report, and sending goes to a feedback address taken from
 * resources. createContentView must run first, because it stores the prefilled text that
 * validateBody later compares against. Before sending, the connection check and the body check are
 * collected in that order. The subject line is assembled from OS, device and app details plus the
 * inherited subject field's text. After the send call, an analytics event is logged if the
 * fragment is still attached.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import gmail.google.mail.app.R;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.FinishActivityDialog;
import ru.pelraro.fragments.utils.LifecycleRequests;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.analytics.Analytics;

public class FeedbackFragment extends NewMailFragment {

    /**
     * The report text put into the body when the view was created; kept so validation can tell
     * whether the user wrote anything beyond it.
     */
    private String initialBody;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode relays the window when the soft keyboard opens, so the body area is laid out
        // above the keyboard instead of under it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = super.createContentView(inflater, container, savedInstanceState);
        // Recipient, copy and subject rows and their dividers are hidden, because the recipient is
        // fixed and buildSubject generates the subject.
        fragment.findViewById(R.id.to).setVisibility(View.GONE);
        fragment.findViewById(R.id.copy).setVisibility(View.GONE);
        fragment.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        fragment.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        fragment.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        fragment.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
        fragment.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
        fragment.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
        fragment.findViewById(R.id.attachments_top_line).setVisibility(View.GONE);
        fragment.findViewById(R.id.theme_layout).setVisibility(View.GONE);
        fragment.findViewById(R.id.subject).setVisibility(View.GONE);
        fragment.findViewById(R.id.subject_label).setVisibility(View.GONE);

        EditText bodyEdit = (EditText) fragment.findViewById(R.id.mailbox_create_new_body);
        // Stored before being shown, so validateBody compares against exactly the text the user
        // started with.
        initialBody = buildInitialBody();
        bodyEdit.setText(initialBody);

        return fragment;
    }

    private UserDataValidator.Result validateBody() {
        return new FeedbackBodyValidator(initialBody).getValidationResult(bodyEdit.getText().toString());
    }

    @Override
    protected List<UserDataValidator.Result> getSendValidations() {
        // Both checks run on every call, connection first, and neither is skipped when the other
        // fails.
        List<UserDataValidator.Result> results = new ArrayList<UserDataValidator.Result>();
        results.add(validateInternetConnection());
        results.add(validateBody());
        return results;
    }

    @Override
    protected void fillSendParameters(SendMailParameters.Builder builder) {
        // The body is sent as plain text exactly as edited, report included, and the address comes
        // from a string resource rather than from user input.
        builder.setAttachmentsEditor(attachmentsEditor)
                .setTo(getString(R.string.feedback_email))
                .setSubject(buildSubject())
                .setMessageBodyPlain(bodyEdit.getText().toString())
                .setCaptcha(login);
    }

    private String buildSubject() {
        // Pipe-separated fields, e.g. "App|Android <release>|<model>|<app name> <version>,
        // gmail-app|<subject text>", where the last part is whatever text the hidden subject field
        // holds.
        return "App|Android "
                + Build.VERSION.RELEASE
                + "|" + Build.MODEL + "|"
                + getActivity().getResources().getString(R.string.about_dialog_app_name)
                    + " "
                    + getActivity().getResources().getString(R.string.app_version) + ", gmail-app"
                + "|" + subjectEdit.getText().toString();
    }

    @SuppressWarnings("deprecation")
    private String buildInitialBody() {
        // The report opens with a prompt between "=====" lines. It then lists the OS release and
        // build display id, the Play services client version constant, device, app version,
        // account logins and count, network status and the language label, whose value is appended
        // below.
        final String body = "=====\n" + getString(R.string.feedback_please_text)
                + "=====\n"
                + getString(R.string.feedback_os)
                    + Build.VERSION.RELEASE + ", " + Build.DISPLAY + "\n"
                + getString(R.string.google_play_services) + ": " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + "\n"
                + getString(R.string.feedback_device) + getDeviceInfo() + "\n"
                + getString(R.string.feedback_app)
                    + getActivity().getResources().getString(R.string.app_version) + ", gmail-app\n"
                + getString(R.string.feedback_user) + buildAccountLogins()
                    + "\n"
                + getString(R.string.feedback_accounts_count) + dataManager.getAccounts().size() + "\n"
                + getString(R.string.feedback_net_status) + getNetworkStatus(getActivity().getApplicationContext())
                    + "\n"
                + getString(R.string.feedback_language);
        String s = body;
        try {
            // getISO3Language and getISO3Country throw MissingResourceException when the locale
            // has no three-letter code; the catch then appends the locale's string form as the
            // language value and again as the country value.
            s += getResources().getConfiguration().locale.getISO3Language() + "\n";
            s += getString(R.string.feedback_country) + getResources().getConfiguration().locale.getISO3Country()
                    + "\n";
        } catch (MissingResourceException e) {
            s += getResources().getConfiguration().locale + "\n";
            s += getString(R.string.feedback_country) + getResources().getConfiguration().locale + "\n";
        }

        // Short display name without daylight time, followed by the zone ID, e.g. a short name and
        // then an ID such as "Europe/Berlin".
        s += getString(R.string.time_zone) + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + " "
                + TimeZone.getDefault().getID() + "\n";
        // Three leading newlines leave blank lines above the report for the user to type in;
        // onPrimaryAction checks for this exact prefix.
        return "\n\n\n" + s;
    }

    private String buildAccountLogins() {
        // Each login is followed by ", " and the last separator is then cut off, so logins "a" and
        // "b" give "a, b, " and then "a, b".
        StringBuilder result = new StringBuilder();
        List<MailboxProfile> accounts = getAccountProfiles();
        for (MailboxProfile account : accounts) {
            result.append(account.getLogin()).append(", ");
        }
        return removeTrailingSeparator(result).toString();
    }

    private static StringBuilder removeTrailingSeparator(StringBuilder builder) {
        // Cuts from the last ", " to the end; precondition: the builder holds that separator at
        // least once.
        return builder.replace(builder.lastIndexOf(", "), builder.length(), "");
    }

    private List<MailboxProfile> getAccountProfiles() {
        return dataManager.getAccounts();
    }

    public static String getNetworkStatus(Context context) {
        // Active network info can be null when there is no default network; that case and a
        // network that is neither connected nor connecting both report no connection.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        String status = null;
        if (info == null || !info.isConnectedOrConnecting()) {
            status = context.getString(R.string.feedback_no_connection);
        } else {
            int netType = info.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                status = context.getString(R.string.feedback_wifi_connection);
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                // Mobile links report the radio subtype name, such as "LTE" or "HSPA", instead of
                // a fixed string.
                status = info.getSubtypeName();
            } else {
                status = context.getString(R.string.feedback_unknown_connection);
            }
        }
        return status;
    }

    public static String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids printing the maker twice: maker "X1" with model "Phone 5" gives "X1 Phone 5",
        // while model "X1 Phone" is returned alone; the check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    // True while nothing was added besides the generated report template
    @Override
    public boolean onPrimaryAction() {
        // The prefix test matches buildInitialBody's three newlines, so typing on any of the
        // leading blank lines makes this false, as do added attachments or subject text.
        return !attachmentsEditor.hasChanges()
                && bodyEdit.getText().toString().startsWith("\n\n\n")
                && subjectEdit.getText().toString().length() == 0;
    }

    @Override
    public void showSaveDraftDialog() {
        // Shows a closing dialog rather than offering a draft; the show call is wrapped in a
        // Runnable handed to LifecycleRequests for the activity instead of running directly.
        LifecycleRequests.create(getActivity())
            .runAfterLifecycle(new Runnable() {
                @Override
                public void run() {
                    FinishActivityDialog dialog = new FinishActivityDialog();
                    dialog.show(getFragmentManager(), "feedback_closing_dialog");
                }
        }).get();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The attach item is added before the inherited items, with order 0, and is always shown
        // as an action icon.
        addAttachMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void addAttachMenuItem(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_add_attach, 0, R.string.action_attach_add);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_action_attach);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case R.id.action_add_attach:
                // The popup is anchored to the toolbar view carrying the attach item's id and
                // shifted by the two dimension offsets, both in pixels.
                int offsetX = getResources().getDimensionPixelSize(R.dimen.add_attach_toolbar_x_offset);
                int offsetY = getResources().getDimensionPixelSize(R.dimen.add_attach_toolbar_y_offset);
                View anchor = getActivity().findViewById(R.id.action_add_attach);
                showAttachPopup(anchor, offsetX, offsetY);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Analytics
    @Override
    protected void sendMessage() {
        super.sendMessage();

        // When the fragment is detached, a NullContextWrapper takes the activity's place and the
        // instanceof check below skips logging, so only an attached fragment records
        // "Feedback_Action" with Action=Send.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Send"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Feedback_Action", params);
        }
    }
}
