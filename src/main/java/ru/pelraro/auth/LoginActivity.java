/*
 * Abstract activity that runs the login flow in one container, where the current screen is always
 * the fragment tagged "login_fragment_tag". On a fresh start it adds the service chooser, unless
 * skip_service_chooser is set, and then routes straight to a provider from the intent extras. A
 * choice goes through onServiceSelected, which either starts OAuth via startAuthenticate or shows
 * a provider fragment built by one of the subclass factories. Messages dispatched through
 * onMessageHandle let fragments ask for the next screen. serviceType, loginFragmentAdded and the
 * intent extras are shared state: the extras are copied into the next fragment and then blanked.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.Authenticator.Type;
import ru.pelraro.auth.EmailServiceResources.MailServiceResources;
import ru.pelraro.auth.fragment.GoogleAuthFragment;
import ru.pelraro.auth.fragment.OutlookAuthFragment;
import ru.pelraro.auth.fragment.SecondStepFragment;
import ru.pelraro.auth.fragment.YahooAuthFragment;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.registration.ui.DoregistrationFragment;
import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "EmailServiceChooserActivity")
public abstract class LoginActivity extends BaseAuthActivity implements LoginSuggestFragment.SuggestHost, LoginSuggestFragment.SettingsProvider {

    /**
     * applySettings returns the same constant string for any input; only the configured flag
     * depends on the argument.
     */
    public static class ConfigState {

        public String applySettings(LoginSuggestFragment.LoginSuggestSettings settings) {
            configured = settings != null;
            return "Config_content_is_empty";
        }

        public boolean isConfigured() {
            return configured;
        }

        private boolean configured;
    }

    private static final Log log = Log.getLog(LoginActivity.class);

    private String serviceType;
 
    /**
     * False until the first fragment is added. It decides whether replaceFragment adds the
     * fragment plainly or replaces it on the back stack.
     */
    private boolean loginFragmentAdded;
    
    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        initActionBar();

        if (savedInstanceState == null) {
            setupContent();
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The cast to Object lets the instanceof test compile whatever the relation between the
        // two types is; logging is skipped when the instance is a NullContextWrapper.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Login_View", params);
        }
    }

    /**
     * The chooser goes in first so that loginFragmentAdded is true and any fragment chosen from
     * the extras replaces it on the back stack. Back then returns to the chooser.
     */
    protected void setupContent() {
        addLoginFragment();
        handleIntentExtras();
    }

    public void addLoginFragment() {
        FragmentManager fragmentMgr = getSupportFragmentManager();
        boolean skipServiceFragment = getIntent().getBooleanExtra("skip_service_chooser", false);
        if (!skipServiceFragment) {
            FragmentTransaction ft = fragmentMgr.beginTransaction();
            ServiceChooserFragment chooser = createChooserFragment();
            ft.add(R.id.login_fragment_container, chooser, "login_fragment_tag");
            ft.commit();
            loginFragmentAdded = true;
        }
    }

	/**
	 * Priority order: a MYCOM key or the register flag wins. Next, a service key with a login
	 * hint, or with skip_service_chooser set, opens that service. Outlook/Yahoo OAuth account
	 * types go to the web view instead. Next, an account type alone opens the OTHER service. With
	 * none of these, the chooser stays.
	 */
	protected void handleIntentExtras() {
        String emailServiceExtra = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        String accountType = getIntent().getStringExtra("mailru_accountType");
        String loginHintExtra = getIntent().getStringExtra("add_account_login");
        boolean registerNewMycomAccount = getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false);
        boolean skipServiceFragment = getIntent().getBooleanExtra("skip_service_chooser", false);
        // Calling equals on the constant's key keeps a missing extra from throwing.
        boolean isMycomService = EmailServiceResources.MailServiceResources.MYCOM.getService().equals(emailServiceExtra); 
        if (isMycomService || registerNewMycomAccount) {
        	loginMyCom();
        } else if (!TextUtils.isEmpty(emailServiceExtra) && (!TextUtils.isEmpty(loginHintExtra) || skipServiceFragment)) {
        	if (!Type.OUTLOOK_OAUTH.toString().equals(accountType) && !Type.YAHOO_OAUTH.toString().equals(accountType)) {
        		loginToService(emailServiceExtra, false);
        	} else {
            	startWebView(accountType);
        	}
        } else if (!TextUtils.isEmpty(accountType)) {
        	loginToService(EmailServiceResources.MailServiceResources.OTHER.getService(), false);
        }
	}
    
    @Override
    @Analytics
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Login_View", params);
        }
    }

    /**
     * Accounts of type "com.google" on the device; a null array is treated as none.
     */
    boolean hasGoogleAccount() {
		Account[] googleAccounts = ru.pelraro.auth.Authenticator.getAccountManager(getApplicationContext()).getAccountsByType2("com.google");
		return googleAccounts != null && googleAccounts.length > 0;
    }

    /**
     * Subclasses can override this to decide between the embedded Google fragment and the OAuth
     * flow.
     */
    protected boolean canUseGoogleAccount() {
		return hasGoogleAccount();
    }


    /**
     * The Outlook and Yahoo checks come before the switch, so that constants such as HOTMAIL_FR or
     * YAHOO_UK go to OAuth. YAHOO_JP falls to the default branch and gets the generic service
     * fragment.
     */
    public void onServiceSelected(MailServiceResources mailServiceType) {
        if (mailServiceType.isOutlookDomain()) {
            loginOutlook2();
        } else if (mailServiceType.isYahooDomain()) {
           loginYahoo2();
        } else {
            switch (mailServiceType) {
                case MYCOM:
                    loginMyCom();
                    break;
                case GOOGLE:
                    loginGoogle2();
                    break;
                default:
                    loginToService(mailServiceType.getService(), true);
            }
        }
    }
    
	/**
	 * Starts Outlook OAuth without showing a fragment, so serviceType is left as it was.
	 */
	protected void loginOutlook2() {
		log.d("loginOutlook()");
		startAuthenticate(null, null, Type.OUTLOOK_OAUTH);
	}
	
	protected void loginYahoo2() {
		log.d("loginYahoo()");
		startAuthenticate(null, null, Type.YAHOO_OAUTH);
	}
	
    /**
     * Always animated, including when it is reached from intent extras.
     */
    protected void loginMyCom() {
        showServiceFragment(createMyComFragment(), MailServiceResources.MYCOM.getService(), true);
    }
    
    protected void loginToService(String emailServiceTypeName, boolean animated) {
        showServiceFragment(createServiceFragment(), emailServiceTypeName, animated);
    }

    protected void loginWithGoogleFragment() {
        showServiceFragment(createGoogleFragment(), MailServiceResources.GOOGLE.getService(), true);
    }

	/**
	 * Sets serviceType before anything else, so a later onAuthSucceeded reports this service. The
	 * account-type and login-hint extras are read into the arguments before clearPendingExtras
	 * blanks them.
	 */
	private void showServiceFragment(Fragment fragment, String mailServiceType, boolean animated) {
        serviceType = mailServiceType;
		Bundle bundle = new Bundle();
		bundle.putString("EMAIL_SERVICE_TYPE", mailServiceType);
		bundle.putString("mailru_accountType", getIntent().getStringExtra("mailru_accountType"));
        bundle.putString("add_account_login", getIntent().getStringExtra("add_account_login"));
		fragment.setArguments(bundle);

        // сбросить хинт и тип аккаунта после передачи во фрагмент
		clearPendingExtras();

		replaceFragment(fragment, animated);
	}

    /**
     * Сбрасывает текущие хинты и типы аккаунтов.
     */
    public void clearPendingExtras() {
        // Writes empty strings instead of removing the keys; handleIntentExtras' TextUtils.isEmpty
        // checks and the fragment arguments treat these as absent.
        getIntent().putExtra("mailru_accountType", "");
        getIntent().putExtra("add_account_login", "");
    }

    protected Fragment createLoginFragment2() {
		return new SecondStepFragment();
	}

    public void showFragmentWithArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    /**
     * The first fragment is added without a back-stack entry, so backing out of it finishes the
     * activity. Later ones replace it and can be popped. A non-animated replace still keeps the
     * pop animations, so going back animates. commitAllowingStateLoss lets this run after the
     * state has been saved without throwing.
     */
    public void replaceFragment(Fragment fragment, boolean animated) {
        FragmentManager fragmentMgr = getSupportFragmentManager();
    	if (loginFragmentAdded) {
			FragmentTransaction ft = fragmentMgr.beginTransaction();
			if (animated) {
				ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
			} else {
				ft.setCustomAnimations(0, 0, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
			}
			ft.replace(R.id.login_fragment_container, fragment, "login_fragment_tag")
					.addToBackStack(null)
					.commitAllowingStateLoss();
		} else {
			fragmentMgr.beginTransaction()
					.add(R.id.login_fragment_container, fragment, "login_fragment_tag")
					.commitAllowingStateLoss();
			loginFragmentAdded = true;
		}
    }
    
    /**
     * With a device Google account the embedded Google fragment is used; otherwise the plain OAuth
     * type is authenticated.
     */
    public void loginGoogle2() {
        log.d("loginGoogle()");
        
		if (canUseGoogleAccount()) {
			loginWithGoogleFragment();
		} else {
			startAuthenticate(null, null, Type.OAUTH);
		}
    }

	/**
	 * Only the MYCOM key produces the SMS login intent, and only that one carries the account
	 * type. A null or any other key gets the generic login action aimed at packageName.
	 */
	static Intent createLoginIntent(String emailServiceType, String packageName, String accountType) {
		Intent intent;
		if (emailServiceType != null
				&& emailServiceType.equals(EmailServiceResources.MailServiceResources.MYCOM.getService())) {
			intent = createSmsLoginIntent(accountType, packageName);
		} else {
            intent = new Intent();
            intent.setAction("ru.pelraro.auth.LOGIN");
            intent.setPackage(packageName);
		}
		return intent;
	}
	
	private static Intent createSmsLoginIntent(String accountType, String packageName) {
		Intent intent = new Intent();
		intent.setAction("com.my.auth.LOGIN_SMS");
		intent.setPackage(packageName);
		intent.putExtra("mailru_accountType", accountType);
		return intent;
	}

	/**
	 * Pops one fragment if the back stack has any, so the chooser reappears. Otherwise the
	 * activity closes.
	 */
	@Override
	protected void onToolbarBackClicked() {
		hideKeyboard(this);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			finish();
		}
	}
	
	@Override
	protected BackPressedCallback findBackPressedCallback() {
        // Only the current tagged fragment is consulted; it handles back only if it implements
        // BackPressedCallback.
        Fragment loginFragment = getLoginFragment2();
        if (loginFragment instanceof BackPressedCallback) {
            return (BackPressedCallback) loginFragment;
        }
        return null;
	}
	
	@Override
	public String getLoginType() {
		return getAuthDelegate().getAccountType();
	}

    public Fragment getLoginFragment2() {
        return getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
    }

    /**
     * Callers rely on the current fragment being a LoginScreenFragment. Any other type makes the
     * cast throw ClassCastException.
     */
    private LoginScreenFragment getLoginFragment() {
        return (LoginScreenFragment) getLoginFragment2();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that do not close the screen are passed to the current fragment, since it
		// started the request through the activity.
		super.onActivityResult(requestCode, resultCode, data);
		// успешный результат по этим кодам запроса завершает экран входа
		if ((requestCode == 3465 || requestCode == 3466) && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
            Fragment loginFragment = getLoginFragment2();
            if (loginFragment != null) {
				loginFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void switchToAccount(String accountName) {
	    log.d("switchToAccount " + accountName);
        super.switchToAccount(accountName);
	}

    @Override
    public String getFromSource() {
        return "SelectService";
    }

	@Override
	public void onMessageHandle(Message message) {
		// One message can be acted on three times, in this order: by the superclass, by
		// LoginMessageHandler and, if it implements MessageHandler, by the current fragment.
		super.onMessageHandle(message);
		message.dispatch(new LoginMessageHandler());
		Fragment loginFragment = getLoginFragment2();
		if (loginFragment instanceof MessageHandler)
			((MessageHandler) loginFragment).onMessageHandle(message);
	}

    @Override
    protected void onAuthSucceeded(Bundle result) {
        result.putString("EMAIL_SERVICE_TYPE", serviceType);
        super.onAuthSucceeded(result);
    }

    /**
     * Shows GoogleAuthFragment with the message's bundle; startGoogleAuth reaches it.
     */
    protected void showSecondaryFragment(Bundle bundle) {
        showFragmentWithArgs(new GoogleAuthFragment(), bundle);
    }

    protected void showTertiaryFragment(Bundle bundle) {
        showFragmentWithArgs(new YahooAuthFragment(), bundle);
    }

    protected void showQuaternaryFragment(Bundle bundle) {
        showFragmentWithArgs(new OutlookAuthFragment(), bundle);
    }

    /**
     * The four abstract factories let subclasses supply the chooser and the MyCom, generic service
     * and Google fragments. The fragment arguments are filled in here.
     */
    protected abstract ServiceChooserFragment createChooserFragment();

    protected abstract Fragment createMyComFragment();

    protected abstract Fragment createServiceFragment();

    protected abstract Fragment createGoogleFragment();

    /**
     * Turns each message from a fragment into a screen change or a call on the current
     * LoginScreenFragment.
     */
    private class LoginMessageHandler extends MessageAdapter {
		@Override
		public void authenticateOAuth(Message message) {
			getLoginFragment().authenticateOAuth(message.getBundle());
		}

		@Override
		public void startSendServerSettings(Message message) {
			// The extra must be MailServerParameters, otherwise the cast throws.
			MailServerParameters params = (MailServerParameters) message.getExtra();
			getLoginFragment().sendServerSettings(params);
		}

        @Override
        public void startLoginScreen(Message message) {
            // The extra must be a MailServiceResources; it is routed exactly as a choice made in
            // the chooser.
            MailServiceResources mailService = (MailServiceResources) message.getExtra();
            onServiceSelected(mailService);
        }

        @Override
        public void startGoogleAuth(Message message) {
            showSecondaryFragment(message.getBundle());
        }

        @Override
        public void startYahooAuth(Message message) {
            showTertiaryFragment(message.getBundle());
        }

        @Override
        public void startOutlookAuth(Message message) {
            showQuaternaryFragment(message.getBundle());
        }

        @Override
        public void startSecondStep(Message message) {
            // The second-step fragment comes from createLoginFragment2, so a subclass can override
            // it.
            showFragmentWithArgs(createLoginFragment2(), message.getBundle());
        }

        @Override
        public void startDoRegistration(Message message) {
            showFragmentWithArgs(new DoregistrationFragment(), message.getBundle());
        }

    }

}
