/*
 * Settings row with three share buttons. One sends a plain-text share intent to any app that
 * accepts it; the other two open RegShareEmailActivity with an email or SMS layout and message
 * template. onCreateView inflates share_preference, builds each button image with
 * createButtonDrawable from the matching ShareButtons constant and attaches the listeners below.
 * Every string and started activity is resolved through getContext() at click time, so both follow
 * the context the preference was created with.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.Preference;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailapp.RegShareEmailActivity;

public class SharingPreference extends Preference {

    /**
     * Starts the share intent first, then logs an event whose Type parameter is Share. When the
     * context is a NullContextWrapper only the logging is skipped; the share intent has already
     * been started.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        @Analytics
        public void onClick(View v) {
            shareAppText();
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Type", String.valueOf("Share"));
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("Social_Links_View", params);
            }
        }
    };
    /**
     * The email and SMS buttons open the same activity and differ only in layout id and template
     * string. Both get identical label, title and event-name extras from putShareExtras.
     */
    private final View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startShareActivity(R.layout.reg_share_email_chooser_activity, getEmailSharingTemplate());
        }
    };
    private final View.OnClickListener smsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startShareActivity(R.layout.reg_share_sms_chooser_activity, getSmsSharingTemplate());
        }
    };

    public SharingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SharingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharingPreference(Context context) {
        super(context);
    }

    /**
     * Each constant holds the drawable ids for four background states plus the foreground icon,
     * all read by createButtonDrawable. The field bdPressed holds the pressed background.
     */
    public enum ShareButtons {
        APPS(R.drawable.btn_settings_share_bg_selected, R.drawable.btn_settings_share_bg_pressed, R.drawable.btn_settings_share_bg_normal,
                R.drawable.btn_settings_share_bg_focused, R.drawable.ic_settings_share_share),
        EMAIL(R.drawable.btn_settings_email_bg_selected, R.drawable.btn_settings_email_bg_pressed, R.drawable.btn_settings_email_bg_normal,
                R.drawable.btn_settings_email_bg_focused, R.drawable.ic_settings_share_mail),
        SMS(R.drawable.btn_settings_sms_bg_selected, R.drawable.btn_settings_sms_bg_pressed, R.drawable.btn_settings_sms_bg_normal,
                R.drawable.btn_settings_sms_bg_focused, R.drawable.ic_settings_share_sms);

        final int bgSelected;
        final int bdPressed;
        final int bgNormal;
        final int bgFocused;
        final int resId;

        ShareButtons(int bgSelected, int bdPressed, int bgNormal, int bgFocused, int resId) {
            this.bgSelected = bgSelected;
            this.bdPressed = bdPressed;
            this.bgNormal = bgNormal;
            this.bgFocused = bgFocused;
            this.resId = resId;
        }

        public int getBgSelected() {
            return bgSelected;
        }

        public int getBdPressed() {
            return bdPressed;
        }

        public int getBgNormal() {
            return bgNormal;
        }

        public int getBgFocused() {
            return bgFocused;
        }

        public int getResId() {
            return resId;
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The layout must be set before super.onCreateView, which inflates it. The three ImageView
        // ids must exist in that layout because the lookups below are used without null checks.
        setLayoutResource(R.layout.share_preference);
        View partial = super.onCreateView(parent);
        ImageView btnShare = (ImageView) partial.findViewById(R.id.share_app);
        ImageView btnEmail = (ImageView) partial.findViewById(R.id.share_email);
        ImageView btnSms = (ImageView) partial.findViewById(R.id.share_sms);
        // A separate drawable is built for each button, so each one tracks the pressed or focused
        // state of its own view.
        Drawable shareDrawable = createButtonDrawable(getContext(), ShareButtons.APPS);
        Drawable emailDrawable = createButtonDrawable(getContext(), ShareButtons.EMAIL);
        Drawable smsDrawable = createButtonDrawable(getContext(), ShareButtons.SMS);
        btnShare.setImageDrawable(shareDrawable);
        btnEmail.setImageDrawable(emailDrawable);
        btnSms.setImageDrawable(smsDrawable);
        btnShare.setOnClickListener(shareClickListener);
        btnEmail.setOnClickListener(emailClickListener);
        btnSms.setOnClickListener(smsClickListener);
        return partial;
    }

    /**
     * Builds the button image in three steps: a state-dependent background, the icon layered on
     * top, and on newer API levels a ripple around both. The focused background is itself a
     * LayerDrawable that draws the settings_btn_focused vector over the button's own focused
     * background.
     */
    public static Drawable createButtonDrawable(Context context, ShareButtons shareButtons) {
        Resources res = context.getResources();
        Drawable pressed = res.getDrawable(shareButtons.getBdPressed());
        Drawable selected = res.getDrawable(shareButtons.getBgSelected());
        Drawable[] focLayers = new Drawable[]{res.getDrawable(shareButtons.getBgFocused()), VectorDrawableCompat.create(res, R.drawable.settings_btn_focused, null)};
        Drawable focused = new LayerDrawable(focLayers);
        Drawable normal = res.getDrawable(shareButtons.getBgNormal());
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, in the order they were added.
        // A view that is both pressed and focused therefore shows the pressed image. WILD_CARD
        // matches any state, so it must stay last as the fallback; added earlier, it would hide
        // the entries after it.
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{android.R.attr.state_selected}, selected);
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(StateSet.WILD_CARD, normal);
        // The icon is the second layer, so it is drawn above the background.
        // VectorDrawableCompat.create loads the vector resource on API levels that lack native
        // vector support.
        Drawable[] layers = new Drawable[]{background, VectorDrawableCompat.create(context.getResources(), shareButtons.getResId(), null)};
        Drawable result = new LayerDrawable(layers);
        // On API 21 and later, the layered drawable becomes the content of a RippleDrawable with a
        // single ripple colour. Older devices get the LayerDrawable alone, with state backgrounds
        // but no ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList rippleStates = ColorStateList.valueOf(res.getColor(R.color.btn_primary_ripple));
            result = new RippleDrawable(rippleStates, result, null);
        }
        return result;
    }

    /**
     * extra_content_view carries the layout id and msg_type carries the template text. The other
     * extras come from putShareExtras, whose keys are string resources resolved at call time.
     */
    private void startShareActivity(int contentViewId, String messageType) {
        Intent intent = new Intent(getContext(), RegShareEmailActivity.class);
        intent.putExtra("extra_content_view", contentViewId);
        intent.putExtra("msg_type", messageType);
        putShareExtras(intent);
        getContext().startActivity(intent);
    }

    /**
     * No chooser is wrapped around the intent; it goes straight to startActivity with a text/plain
     * type and the text in EXTRA_TEXT.
     */
    private void shareAppText() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getSharingText());
        intent.setType("text/plain");
        getContext().startActivity(intent);
    }

    private String getSmsSharingTemplate() {
        return getContext().getString(R.string.extra_sms_sharing_template);
    }

    private String getEmailSharingTemplate() {
        return getContext().getString(R.string.extra_email_sharing_template);
    }

    private String getEmailShareLabel() {
        return getContext().getString(R.string.setting_share_via_email);
    }

    private String getSmsShareLabel() {
        return getContext().getString(R.string.setting_share_via_sms);
    }

    /**
     * These analytics event names are not logged here; putShareExtras only hands them over as
     * intent extras.
     */
    private String getFlurryEmailSendEvent() {
        return getContext().getString(R.string.flurry_tell_email_send);
    }

    private String getFlurrySmsSendEvent() {
        return getContext().getString(R.string.flurry_tell_sms_send);
    }

    /**
     * Both the extra keys and their values are string resources. Five pairs are written: two
     * button labels, the screen title and two event names.
     */
    private void putShareExtras(Intent intent) {
        intent.putExtra(getContext().getString(R.string.extra_email_fragment_label_key), getEmailShareLabel());
        intent.putExtra(getContext().getString(R.string.extra_sms_fragment_label_key), getSmsShareLabel());
        intent.putExtra(getContext().getString(R.string.extra_title_key), getTellFriendsTitle());
        intent.putExtra(getContext().getString(R.string.flurry_tell_email_send_key), getFlurryEmailSendEvent());
        intent.putExtra(getContext().getString(R.string.flurry_tell_sms_send_key), getFlurrySmsSendEvent());
    }

    /**
     * Public; returns the same title that putShareExtras sends under extra_title_key.
     */
    public CharSequence getTellFriendsTitle() {
        return getContext().getString(R.string.tell_friends);
    }

    /**
     * sharing_via_apps_text_info_generic is used as a format string, with the
     * sharing_via_apps_name string passed as its argument.
     */
    private String getSharingText() {
        return getContext().getString(R.string.sharing_via_apps_text_info_generic, getContext().getString(R.string.sharing_via_apps_name));
    }
}
