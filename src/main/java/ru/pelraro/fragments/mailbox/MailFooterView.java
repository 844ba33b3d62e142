/*
 * A footer for an opened mail showing the sender's name and avatar, a description and one action
 * button that either unsubscribes or adds the sender to contacts. bind parses the sender and
 * starts the avatar load; updateText then builds the description and button label from the same
 * Actions the click listener consults. setActions must therefore come before updateText,
 * hasActions or a click, and bind before updateText. Unsubscribe takes priority over adding to
 * contacts in the text, the click and hasActions alike.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmail.google.mail.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.MailApplication;
import ru.pelraro.uikit.view.FontButton;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailFooter")
public class MailFooterView extends RelativeLayout {

    /**
     * Actions are queried at click time, so the click follows what they report then, not what they
     * reported when the text was built.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actions.canUnsubscribe()) {
                actions.onUnsubscribe();
            } else if (actions.canAddToContacts()) {
                actions.onAddToContacts();
            }
        }
    };

    private ImageView avatarView;
    private TextView descriptionView;
    private FontButton actionButton;
    private TextView fromNameView;
    private SenderInfo senderInfo;
    private Actions actions;

    public MailFooterView(Context context) {
        super(context);
        inflate(context, R.layout.mailview_footer, this);
        descriptionView = (TextView) findViewById(R.id.footer_description);
        fromNameView = (TextView) findViewById(R.id.from_name);
        actionButton = (FontButton) findViewById(R.id.footer_button);
        avatarView = (ImageView) findViewById(R.id.avatar);
    }

    public void setActions(Actions actions) {
        this.actions = actions;
    }

    public boolean hasActions() {
        return actions.canUnsubscribe() || actions.canAddToContacts();
    }

    public void bind(String from, String contactInfo) {
        senderInfo = new SenderInfo(from, contactInfo);
        actionButton.setOnClickListener(clickListener);
        fromNameView.setText(senderInfo.name);
        loadAvatar(senderInfo.email, senderInfo.name);
    }

    public void updateText() {
        String description = "";
        String buttonText = "";
        if (actions.canUnsubscribe()) {
            description = String.format(
                    getResources().getString(R.string.unsubscribe_description),
                    senderInfo.email);
            buttonText = getResources().getString(R.string.action_unsubscribe_label);
        } else if (actions.canAddToContacts()) {
            StringBuilder sb = new StringBuilder();
            // The email is listed only when the display name differs from it, so it is not shown
            // twice.
            if (!TextUtils.equals(senderInfo.name, senderInfo.email)) {
                sb.append(senderInfo.email).append("\n");
            }
            ContactInfo contactInfo = ContactInfo.parse(senderInfo.contactInfo);
            if (!TextUtils.isEmpty(contactInfo.about)) {
                sb.append(contactInfo.about).append("\n");
            }
            if (!TextUtils.isEmpty(contactInfo.telephone)) {
                sb.append(contactInfo.telephone).append("\n");
            }
            // Drops the newline appended after the last line; an empty builder leaves the
            // description empty.
            if (sb.length() > 0) {
                description = sb.substring(0, sb.length() - 1);
            }
            buttonText = getResources().getString(R.string.add_to_contacts);
        }
        descriptionView.setText(description);
        actionButton.setText(buttonText);
    }

    private void loadAvatar(String email, String name) {
        // The dimension is cast to int, dropping any fractional pixel.
        int dimen = ((int) getResources().getDimension(R.dimen.account_avatar_size));
        String url = AvatarUrlCreator.createUrl(getContext(), email, name, dimen);

        ((MailApplication) getContext().getApplicationContext()).getImageLoader().loadAvatar(avatarView, email, name,
                getContext(),
                url, null);
    }

    public static class SenderInfo {

        private String email;
        private String name;
        private String contactInfo;

        /**
         * from is split into address and display name by FileSizeFormatter helpers; contactInfo
         * stays a raw JSON string that updateText parses each time.
         */
        public SenderInfo(String from, String contactInfo) {
            EmailAddress address = FileSizeFormatter.parseEmailAddress(from);
            this.email = address.getEmail();
            this.name = FileSizeFormatter.getDisplayName(address);
            this.contactInfo = contactInfo;
        }

    }

    /**
     * Reports which action is available and performs it; queried on every updateText and every
     * click.
     */
    public interface Actions {

        boolean canUnsubscribe();

        boolean canAddToContacts();

        void onUnsubscribe();

        void onAddToContacts();

    }

    public static class ContactInfo {

        private String about;
        private String telephone;
        private String fax;
        private String address;
        private String url;

        /**
         * A source that fails JSONObject parsing gives a ContactInfo with all fields null;
         * otherwise missing keys become empty strings and every value goes through truncate.
         */
        public static ContactInfo parse(String source) {
            ContactInfo contactInfo = new ContactInfo();
            JSONObject json;
            try {
                json = new JSONObject(source);
            } catch (JSONException e) {
                return contactInfo;
            }
            contactInfo.telephone = truncate(FileSizeFormatter.optString(json, "telephone", ""));
            contactInfo.about = truncate(FileSizeFormatter.optString(json, "about", ""));
            contactInfo.fax = truncate(FileSizeFormatter.optString(json, "faxNumber", ""));
            contactInfo.address = truncate(FileSizeFormatter.optString(json, "address", ""));
            contactInfo.url = truncate(FileSizeFormatter.optString(json, "url", ""));
            return contactInfo;
        }

        public String getTelephone() {
            return telephone;
        }

        /**
         * Strings of 100 characters or more become the first 100 plus "...", so a 100-character
         * value also gets the ellipsis and becomes 103 characters.
         */
        private static String truncate(String string) {
            if (string.length() >= 100) {
                return string.substring(0, 100) + "...";
            }
            return string;
        }
    }

}
