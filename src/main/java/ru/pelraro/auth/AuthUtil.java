/*
 * Picks the value of the "EMAIL_SERVICE_TYPE" extra for an Intent from the account's stored data.
 * It reads the account's "type" value through the facade's peekAuthToken2 and maps each of the
 * three OAuth types to a fixed domain constant. Any other type uses the stored
 * "email_service_type", falling back to "LOGIN_TO_OTHER_DOMAIN".
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AuthUtil")
public class AuthUtil {

    private static final Log LOG = Log.getLog(AuthUtil.class);

    public static void putServiceTypeExtra(Context context, Intent intent, Account account) {
        AccountManagerFacade accountManager = Authenticator.getAccountManager(context.getApplicationContext());
        // The stored value must be the exact name of an Authenticator.Type constant. Enum.valueOf
        // throws IllegalArgumentException for an unknown name and NullPointerException for null,
        // so an account without "type" makes this method throw.
        String accountType = accountManager.peekAuthToken2(account, "type");
        switch (Authenticator.Type.valueOf(accountType)) {
            case OAUTH: {
                intent.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_GOOGLE_DOMAIN");
                break;
            }
            case YAHOO_OAUTH: {
                intent.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_YAHOO_DOMAIN");
                break;
            }
            case OUTLOOK_OAUTH: {
                intent.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OUTLOOK_DOMAIN");
                break;
            }
            default: {
                // Only non-OAuth types reach here. For example, a stored "LOGIN_TO_YAHOO_DOMAIN"
                // is copied through as it is, and a missing value (null) gives
                // "LOGIN_TO_OTHER_DOMAIN".
                String serviceType = accountManager.peekAuthToken2(account, "email_service_type");
                if (serviceType != null) {
                    intent.putExtra("EMAIL_SERVICE_TYPE", serviceType);
                } else {
                    intent.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OTHER_DOMAIN");
                }
                break;
            }
        }
    }
}
