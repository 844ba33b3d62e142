/*
 * Maps each supported mail provider to a lookup key, a logo drawable and whether to show it, a
 * default "@domain" suffix, two domain-list array resources, a domains-panel flag and a
 * login-error string. The enum is only ever reached by lookup. fromString matches the key and
 * falls back on the account type. fromAccount matches the account name's suffix against the
 * default domains. In both, the first constant in declaration order wins, so the order of
 * constants is part of the behaviour. isOutlookDomain and isYahooDomain classify a constant by its
 * enum name, so renaming a constant can change which group it falls into.
 */
package ru.pelraro.auth;

import android.support.annotation.ArrayRes;
import android.text.TextUtils;

import ru.pelraro.resources.R;

/**
 * Holds no state of its own; everything lives in the nested enum.
 */
public class EmailServiceResources {


	/**
	 * Данный класс содержит enum поставщиков email-сервисов и ассоциированные с ним ресурсы
	 */
	public static enum MailServiceResources {

	    /**
	     * Columns are: lookup key, whether to show the logo, logo drawable, default domain with
	     * its leading "@", and optionally the stable and mutable domain arrays, the domains-panel
	     * flag and the error text. The shorter constructors fill in whatever is left out.
	     */
	    GOOGLE       ("LOGIN_TO_GOOGLE_DOMAIN",      true, 	R.drawable.logo_google,    "@google.com"),
	    OUTLOOK      ("LOGIN_TO_OUTLOOK_DOMAIN",     true, 	R.drawable.logo_outlook, "@outlook.com"),
	    /**
	     * Shares its key with OUTLOOK. Because OUTLOOK is declared first,
	     * fromString("LOGIN_TO_OUTLOOK_DOMAIN", …) returns OUTLOOK, never HOTMAIL; fromAccount
	     * still tells them apart by domain.
	     */
	    HOTMAIL      ("LOGIN_TO_OUTLOOK_DOMAIN",     true, 	R.drawable.logo_hotmail,    "@hotmail.com"),
	    LIVE         ("LOGIN_TO_LIVE_DOMAIN",        true, 	R.drawable.logo_live,       "@live.com"),
	    AOL          ("LOGIN_TO_AOL_DOMAIN",         true, 	R.drawable.logo_aol,        "@aol.com"),
	    YAHOO        ("LOGIN_TO_YAHOO_DOMAIN",       true, 	R.drawable.logo_yahoo,      "@yahoo.com"),
	    MYCOM        ("LOGIN_TO_MYCOM_DOMAIN",       true, 	R.drawable.logo_mycom,         "@my.com"),
	    MAILRU       ("LOGIN_TO_MAILRU_DOMAIN",      true, 	R.drawable.logo_mailru,         "@pelraro.ru", R.array.stable_domains, R.array.mailru_mutable_domains, true),
	    /**
	     * Plain key "pelraro.ru" rather than a LOGIN_TO_ key. fromString also returns it as the
	     * fallback for the MAIL_RU account type.
	     */
	    MAILRU_DEFAULT("pelraro.ru",       			 true, 	R.drawable.logo_mailru,         "@pelraro.ru", R.array.stable_domains, R.array.mailru_mutable_domains, true),
	    /**
	     * Has an empty domain, so fromAccount skips it; it is reached only through the fromString
	     * fallback for the MY_COM account type.
	     */
	    MYCOM_DEFAULT("my.com",       				 false, -1,         ""),
	    YEAH         ("LOGIN_TO_YEAH_DOMAIN",       true, 	R.drawable.logo_yeah,      "@yeah.net"),
	    MYNET        ("LOGIN_TO_MYNET_DOMAIN",      true, 	R.drawable.logo_mynet,     "@mynet.com"),
	    QIP          ("LOGIN_TO_QIP_DOMAIN",        true, 	R.drawable.logo_qip,         	 "@qip.ru"),
	    RAMBLER      ("LOGIN_TO_RAMBLER_DOMAIN",    true, 	R.drawable.logo_rambler,     "@rambler.ru"),
	    YANDEX       ("LOGIN_TO_YANDEX_DOMAIN",     true, 	R.drawable.logo_yandex,      "@yandex.ru"),
	    SINA         ("LOGIN_TO_SINA_DOMAIN",       true, 	R.drawable.logo_sina,        "@sina.com"),
	    COM163       ("LOGIN_TO_163COM_DOMAIN",     true, 	R.drawable.logo_163,        "@163.com"),
	    COM126       ("LOGIN_TO_126COM_DOMAIN",     true, 	R.drawable.logo_126,        "@126.com"),
	    QQ           ("LOGIN_TO_QQ_DOMAIN",         true, 	R.drawable.logo_qq,         "@qq.com"),
	    VIRGILIO     ("LOGIN_TO_VIRGILIO_DOMAIN",   true, 	R.drawable.logo_virgilio,     "@virgilio.it"),
	    LAPOSTE      ("LOGIN_TO_LAPOSTE_DOMAIN",    true, 	R.drawable.logo_laposte,      "@laposte.net"),
	    LIVE_FR      ("LOGIN_TO_LIVE_FR_DOMAIN",    true, 	R.drawable.logo_live,          "@live.fr"),
	    FREE         ("LOGIN_TO_FREE_DOMAIN",       true, 	R.drawable.logo_free,         "@free.fr"),
	    HOTMAIL_FR   ("LOGIN_TO_HOTMAIL_FR_DOMAIN", true, 	R.drawable.logo_hotmail,      "@hotmail.fr"),
	    ORANGE       ("LOGIN_TO_ORANGE_DOMAIN",     true, 	R.drawable.logo_orange,      "@orange.com"),
	    HOTMAIL_UK   ("LOGIN_TO_HOTMAIL_UK_DOMAIN", true, 	R.drawable.logo_hotmail,   "@hotmail.co.uk"),
	    YAHOO_UK     ("LOGIN_TO_YAHOO_UK_DOMAIN",   true, 	R.drawable.logo_yahoo,     "@yahoo.co.uk"),
	    BTINTERNET   ("LOGIN_TO_BTINTERNET_DOMAIN", true, 	R.drawable.logo_btinternet,"@btinternet.com"),
	    YAHOO_JP     ("LOGIN_TO_YAHOO_JP_DOMAIN",   true, 	R.drawable.logo_yahoo_jp,     "@yahoo.co.jp"),
	    HOTMAIL_JP   ("LOGIN_TO_HOTMAIL_JP_DOMAIN", true, 	R.drawable.logo_hotmail,   "@hotmail.co.jp"),
	    DOCOMO       ("LOGIN_TO_DOCOMO_DOMAIN",     true, 	R.drawable.logo_docomo,   "@docomo.ne.jp"),
	    LIVE_JP      ("LOGIN_TO_LIVE_JP_DOMAIN",    true, 	R.drawable.logo_live,        "@live.jp"),
		IG           ("LOGIN_TO_IG_DOMAIN",         true, 	R.drawable.logo_ig,     "@ig.com.br"),
	    YAHOO_BR     ("LOGIN_TO_YAHOO_BR_DOMAIN",   true, 	R.drawable.logo_yahoo,  "@yahoo.com.br"),
	    BOL          ("LOGIN_TO_BOL_DOMAIN",        true, 	R.drawable.logo_bol,    	 "@bol.com.br"),
	    HOTMAIL_CA   ("LOGIN_TO_HOTMAIL_CA_DOMAIN", true, 	R.drawable.logo_hotmail,   "@hotmail.ca"),
	    YAHOO_CA     ("LOGIN_TO_YAHOO_CA_DOMAIN",   true, 	R.drawable.logo_yahoo,     "@yahoo.ca"),
	    LIVE_CA      ("LOGIN_TO_LIVE_CA_DOMAIN",    true, 	R.drawable.logo_live,      "@live.ca"),
	    SHAW         ("LOGIN_TO_SHAW_DOMAIN",       true, 	R.drawable.logo_shaw,        "@shaw.ca"),
	    ROGERS       ("LOGIN_TO_ROGERS_DOMAIN",     true, 	R.drawable.logo_rogers,  "@rogers.com"),
	    HOTMAIL_DE   ("LOGIN_TO_HOTMAIL_DE_DOMAIN", true, 	R.drawable.logo_hotmail,   "@hotmail.de"),
	    GMX          ("LOGIN_TO_DMX_DOMAIN",        true, 	R.drawable.logo_gmx,          "@gmx.de"),
	    TONLINE      ("LOGIN_TO_TONLINE_DOMAIN",    true, 	R.drawable.logo_tonline,   "@t-online.de"),
	    WEBDE        ("LOGIN_TO_WEB_DOMAIN",        true, 	R.drawable.logo_webde,          "@web.de"),
	    ARCOR        ("LOGIN_TO_ARCOR_DOMAIN",      true, 	R.drawable.logo_arcor,        "@arcor.de"),
	    FREENET      ("LOGIN_TO_FREENET_DOMAIN",    true, 	R.drawable.logo_freenet,      "@freenet.de"),	
	    HOTMAIL_ES   ("LOGIN_TO_HOTMAIL_ES_DOMAIN", true, 	R.drawable.logo_hotmail,   "@hotmail.es"),
	    OUTLOOK_ES   ("LOGIN_TO_OUTLOOK_ES_DOMAIN", true, 	R.drawable.logo_outlook,   "@outlook.es"),
	    OUTLOOK_SA   ("LOGIN_TO_OUTLOOK_SA_DOMAIN", true, 	R.drawable.logo_outlook,   "@outlook.sa"),
	    YAHOO_MX     ("LOGIN_TO_YAHOO_MX_DOMAIN",   true, 	R.drawable.logo_yahoo,  "@yahoo.com.mx"),
	    LIVE_MX      ("LOGIN_TO_LIVE_MX_DOMAIN",    true, 	R.drawable.logo_live,   "@live.com.mx"),
	    WINDOWSLIVE  ("LOGIN_TO_LIVE_DOMAIN",       true, 	R.drawable.logo_live,  "@windowslive.com"),
	    /**
	     * Same key as YANDEX, so a key lookup resolves to YANDEX; only a suffix lookup yields
	     * YANDEX_COM.
	     */
	    YANDEX_COM   ("LOGIN_TO_YANDEX_DOMAIN",     true, 	R.drawable.logo_yandex,      "@yandex.com"),
	    YAHOO_ID     ("LOGIN_TO_YAHOO_ID_DOMAIN",   true, 	R.drawable.logo_yahoo,  "@yahoo.com.id"),
	    UKRNET	     ("LOGIN_TO_UKR_DOMAIN",        true, 	R.drawable.logo_ukrnet,		"@ukr.net"),
		I_UA  	     ("LOGIN_TO_UA_DOMAIN",         true, 	R.drawable.logo_i_ua,		"@i.ua"),
	    TUTBY  	     ("LOGIN_TO_TUT_DOMAIN",        true, 	R.drawable.logo_tutby,	   "@tut.by"),
	    /**
	     * Has its own error text and stable array, with the default mutable array; the four
	     * Italian constants below reuse the same error text.
	     */
	    LIBERO       ("LOGIN_TO_LIBERO_DOMAIN",     true, 	R.drawable.logo_libero, "@libero.it", R.array.stable_domains, R.array.default_domains, true, R.string.invalid_login_libero),
	    /**
	     * No logo (-1) and no domains panel, but still the default domain arrays and the
	     * Libero-specific error text.
	     */
	    IOL       	 ("LOGIN_TO_IOL_DOMAIN",        false,   -1,  	 "@iol.it", false, R.string.invalid_login_libero),
	    INWIND    	 ("LOGIN_TO_INWIND_DOMAIN",     false,   -1,  "@inwind.it", false, R.string.invalid_login_libero),
	    BLU       	 ("LOGIN_TO_BLU_DOMAIN",        false,   -1,        "@blu.it", false, R.string.invalid_login_libero),
	    GIALLO       ("LOGIN_TO_GIALLO_DOMAIN",     false,   -1,      "@giallo.it", false, R.string.invalid_login_libero),
	    /**
	     * An empty domain keeps it out of fromAccount, because every name ends with "".
	     */
	    EXCHANGE     ("LOGIN_TO_EXCHANGE_DOMAIN",   true,    R.drawable.logo_exchange,		""),
	    /**
	     * The result fromAccount gives when no non-empty domain matches; LoginActivity also uses
	     * its key when only an account type is known.
	     */
	    OTHER        ("LOGIN_TO_OTHER_DOMAIN",      false,   -1,         ""),
	    WPPL         ("LOGIN_TO_WP_PL_DOMAIN",      true,  R.drawable.logo_wppl, 	  "@wp.pl"),
	    ALICE        ("LOGIN_TO_ALICEIT_DOMAIN",    true,  R.drawable.logo_alice,     "@tim.it", R.array.alice_stable_domains, R.array.default_domains, true),
	    /**
	     * Unreachable by fromAccount, since MAILRU comes first with the same domain; it is reached
	     * only by its own key.
	     */
	    MAILRU_SIMPLE_LOGIN("SIMPLE_LOGIN_TO_MAILRU",   false, -1,         "@pelraro.ru", R.array.stable_domains, R.array.mailru_mutable_domains, true);
	    /**
	     * Returned by showDomainsPanel; it is false only where a constructor argument says so.
	     */
	    private final boolean showDomains;
	    /**
	     * Lookup key for fromString. Keys are not unique, as noted on the duplicated constants.
	     */
	    private final String service;

	    /**
	     * Short form: both domain arrays default to R.array.default_domains, the panel is shown
	     * and the generic R.string.invalid_login text is used.
	     */
	    MailServiceResources(String service, boolean showLogo, int logoId, String defaultDomain) {
            this(service, showLogo, logoId, defaultDomain, R.array.default_domains, R.array.default_domains, true, R.string.invalid_login);
	    }
	    /**
	     * Keeps the default arrays but lets a constant hide the domains panel and pick its own
	     * error text.
	     */
	    MailServiceResources(String service, boolean showLogo, int logoId, String defaultDomain, boolean showDomains, int loginErrorId) {
            this(service, showLogo, logoId, defaultDomain, R.array.default_domains, R.array.default_domains, showDomains, loginErrorId);
	    }
        /**
         * Custom arrays with the generic error text.
         */
        MailServiceResources(String service, boolean showLogo, int logoId, String defaultDomain, int stabDomains, int mutedDomains, boolean showDomains) {
            this(service, showLogo, logoId, defaultDomain, stabDomains, mutedDomains, showDomains, R.string.invalid_login);
        }
	    /**
	     * The only constructor that assigns fields; all the others delegate here.
	     */
	    MailServiceResources(String service, boolean showLogo, int logoId, String defaultDomain, int stabDomains, int mutedDomains, boolean showDomains, int loginErrorId) {
	        this.service = service;
	        this.logoResId = logoId;
	        this.defaultDomain = defaultDomain;
            this.mAdditionalStableDomains = stabDomains;
            this.mAdditionalMutableDomains = mutedDomains;
	        this.showDomains = showDomains;
	        this.showLogo = showLogo;
	        this.loginErrorTextId = loginErrorId;
	    }

	    /**
	     * Is -1 where showLogo is false, so callers should check showLogo before using it as a
	     * resource id.
	     */
	    public int getLogoResourceId() {
	        return logoResId;
	    }
	    private final int logoResId;

	    /**
	     * Is empty for MYCOM_DEFAULT, EXCHANGE and OTHER.
	     */
	    public String getDefaultDomain() {
	        return defaultDomain;
	    }
	    private final String defaultDomain;

	    public boolean showDomainsPanel() {
	        return showDomains;
	    }

	    /**
	     * Array resource of mutable suggested domains; it is R.array.default_domains unless a
	     * constant sets another.
	     */
	    @ArrayRes
        public int getAdditionalMutableDomains() {
            return mAdditionalMutableDomains;
        }

        /**
         * Array resource of stable suggested domains, with the same default rule as the mutable
         * one.
         */
        @ArrayRes
	    public int getAdditionalStableDomains() {
	        return mAdditionalStableDomains;
	    }

        @ArrayRes
	    private final int mAdditionalStableDomains;

        @ArrayRes
	    private final int mAdditionalMutableDomains;

	    /**
	     * Either R.string.invalid_login or the Libero-specific text, as set per constant.
	     */
	    public int getInvalidLoginTextId() {
            return loginErrorTextId;
        }

	    private final int loginErrorTextId;

	    public String getService() {
	        return this.service;
	    }

	    /**
	     * A linear scan over values(), so with duplicate keys the earliest constant wins. A null
	     * service matches nothing and falls through to the account-type fallback.
	     */
	    public static MailServiceResources fromString(String service, String accountType) {
	        MailServiceResources[] list = MailServiceResources.values();
	        MailServiceResources result;
	        for (int i=0; i<list.length; i++) {
	            if (list[i].service.equals(service)) {
	                result = list[i];
	                return result;
	            }
	        }

			// The fallback runs only when no key matched. For example, an unknown key with the
			// MAIL_RU account type yields MAILRU_DEFAULT.
			if (Authenticator.ValidAccountTypes.MY_COM.getValue().equals(accountType)) {
				return MYCOM_DEFAULT;
			} else if (Authenticator.ValidAccountTypes.MAIL_RU.getValue().equals(accountType)) {
				return MAILRU_DEFAULT;
			} else {
				// Any other account type, including null, ends here with an exception rather than
				// a default value.
				throw new IllegalArgumentException("unknow account type=" + accountType);
			}
	    }
	    
	    public static MailServiceResources fromAccount(String accountName) {
	        MailServiceResources[] list = MailServiceResources.values();
	        MailServiceResources result;
	        for (int i=0; i<list.length; i++) {
	            String domain = list[i].defaultDomain;
	            // The isEmpty guard is needed because endsWith("") is true for every name; without
	            // it, the first empty-domain constant would swallow all later ones.
	            if (accountName.endsWith(domain) && !TextUtils.isEmpty(domain)) {
	                result = list[i];
	                return result;
	            }
	        }
	        result = MailServiceResources.OTHER;
	        return result;
	    }
	    
	    /**
	     * True for every name containing HOTMAIL or OUTLOOK, for LIVE_FR, LIVE_JP, LIVE_CA and
	     * LIVE_MX through "LIVE_", and for LIVE and WINDOWSLIVE exactly. LoginActivity routes all
	     * of these to Outlook OAuth.
	     */
	    public boolean isOutlookDomain() {
	        final String name = name();
			return    name.contains("HOTMAIL")
				   || name.contains("OUTLOOK") 
				   || name.contains("LIVE_")
				   || name.equals("LIVE")
				   || name.equals("WINDOWSLIVE");
	    }

	    /**
	     * Covers YAHOO and its regional variants except YAHOO_JP. That one therefore goes through
	     * the generic service login instead of Yahoo OAuth.
	     */
	    public boolean isYahooDomain() {
			return (name().contains("YAHOO") && this != YAHOO_JP);
	    }

		/**
		 * When false, the constant's logo id is -1.
		 */
		public boolean showLogo() {
			return showLogo;
		}

		private final boolean showLogo;
	}

}
