/*
 * The services part of the mail service stand-in (see MailService): push subscriptions and their
 * settings kept per device token, the configuration ConfigContentCommand asks for, the app-start
 * and log statistics, avatars, the threads helper, invitations, saving attachments to the cloud;
 * and plain stand-ins of the Google, Outlook and Yahoo sign-in services (a web page that asks
 * for a login and password of this stand-in, and the token and user-info requests) and of the ads
 * service (no banners), which are not rebuilt.
 */
package mailservice;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Services {

    private final MailService mService;
    /** Push token -> login -> that account's settings, as SyncPushSettingsCommand sent them. */
    final Map<String, Map<String, JSONObject>> subscriptions = new ConcurrentHashMap<>();
    /** Device id -> the push token last subscribed from it. */
    final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    final List<JSONObject> appStarts = new CopyOnWriteArrayList<>();
    final List<String> logs = new CopyOnWriteArrayList<>();

    Services(MailService service) {
        mService = service;
        service.on("/api/v1/push/subscribe", this::subscribe);
        service.on("/api/v1/push/token", call -> Answer.api(200, new JSONObject().put("token", deviceTokens.get(call.param("device_id")))));
        service.on("/api/v1/push/remove", this::removePush);
        service.on("/api/v1/push/unsubscribe", this::unsubscribe);
        // PushCommand's senders that push filters can leave out: none, this service knows no social networks or coupon services
        service.on("/mail_filter", call -> Answer.json(new JSONObject().put("social_networks", new JSONArray()).put("coupon_services", new JSONArray())));
        service.on("/", this::log);
        service.on("/mobile/46602", this::config);
        service.on("/mobile/1", call -> Answer.json(new JSONObject()));
        service.on("/api/v1/ads", call -> Answer.api(200, new JSONObject().put("ads", new JSONArray())));
        service.on("/api/v1/app/start", this::appStart);
        service.on("/pic", this::avatar);
        service.on("/api/v1/helpers/update", this::helper);
        service.on("/api/v1/share/mail", call -> share(call, "mail"));
        service.on("/api/v1/share/sms", call -> share(call, "SMS"));
        service.on("/api/v1/cloud/save", this::saveToCloud);
        for (String provider : Arrays.asList("google", "yahoo", "outlook")) {
            service.on("/cgi-bin/oauth2_" + provider + "_auth", this::signInPage);
            service.on("/cgi-bin/oauth2_" + provider + "_token", this::signInCode);
        }
        service.on("/oauth2_yahoo_token", this::providerTokens);
        service.on("/o/oauth2/token", this::providerTokens);
        service.on("/oauth2/v1/userinfo", this::userInfo);
        service.on("/v5.0/me", call -> Answer.json(new JSONObject().put("emails", new JSONObject().put("account", grantLogin(call.param("access_token"))))));
    }

    /** Keeps each account's settings under the push token; refuses the accounts whose session is not live. */
    private Answer subscribe(Call call) throws Exception {
        JSONArray settings = new JSONArray(call.param("settings"));
        JSONArray refused = new JSONArray();
        for (int i = 0; i < settings.length(); i++) {
            JSONObject entry = settings.getJSONObject(i);
            Account account = mService.bySession(entry.optString("mpop", null));
            String token = entry.optString("token", null);
            if (account == null || !account.login.equalsIgnoreCase(entry.optString("account")) || token == null) {
                refused.put(entry.optString("account"));
                continue;
            }
            subscriptions.computeIfAbsent(token, t -> new ConcurrentHashMap<>()).put(account.login, entry);
            deviceTokens.put(entry.getJSONObject("settings").getString("device_id"), token);
        }
        return refused.length() > 0 ? Answer.api(403, new JSONObject().put("accounts", refused)) : Answer.api(200, null);
    }

    private Answer removePush(Call call) {
        String login = call.requireAccount().login;
        String token = deviceTokens.get(call.param("device_id"));
        if (token != null && subscriptions.containsKey(token)) {
            subscriptions.get(token).remove(login);
        }
        return Answer.api(200, null);
    }

    private Answer unsubscribe(Call call) {
        String token = call.param("token");
        subscriptions.remove(token);
        deviceTokens.values().remove(token);
        return Answer.api(200, null);
    }

    /** A log of the log host (a POST to its root). */
    private Answer log(Call call) {
        if (!"POST".equals(call.method())) {
            return Answer.status(404);
        }
        logs.add(new String(call.body(), java.nio.charset.StandardCharsets.UTF_8));
        return Answer.status(200);
    }

    /** The configuration: no promotions, account suggestions for this service's domains. */
    private Answer config(Call call) throws Exception {
        Set<String> domains = new TreeSet<>();
        for (Account account : mService.accounts()) {
            domains.add(account.login.substring(account.login.indexOf('@') + 1));
        }
        JSONObject accountManager = new JSONObject().put("enable", !domains.isEmpty())
                .put("domains", new JSONArray(domains)).put("account_types", new JSONArray());
        return Answer.json(new JSONObject()
                .put("promo", new JSONObject().put("plates", new JSONArray()))
                .put("auth_flow", new JSONObject().put("smartlock", new JSONObject().put("enable", false))
                        .put("account_manager", accountManager))
                // the stand-in sends no pushes, so the app looks for new mail itself (minutes)
                .put("config", new JSONObject().put("light_mode", false).put("local_push_polling_period", 15)));
    }

    private Answer appStart(Call call) throws Exception {
        JSONObject start = new JSONObject().put("time", System.currentTimeMillis());
        for (String name : Arrays.asList("DeviceID", "mp", "mmp", "client")) {
            start.put(name, call.param(name));
        }
        appStarts.add(start);
        return Answer.api(200, null);
    }

    /** The account's avatar bytes; an address without one has none (404). */
    private Answer avatar(Call call) {
        Account account = mService.account(call.param("email"));
        if (account == null || account.avatar == null) {
            return Answer.status(404);
        }
        String etag = Integer.toHexString(Arrays.hashCode(account.avatar));
        if (etag.equals(call.header("If-None-Match"))) {
            return Answer.status(304).header("ETag", etag);
        }
        return Answer.bytes("image/jpeg", account.avatar).header("ETag", etag).header("X-Icon_Type", "avatar");
    }

    /** The account's helpers by index (63: threads); the answer is the state kept. */
    private Answer helper(Call call) throws Exception {
        Map<String, JSONObject> helpers = call.requireAccount().part(Helpers.class, a -> new Helpers());
        JSONObject update = new JSONObject(call.param("update"));
        helpers.put(call.param("index"), update);
        return Answer.api(200, new JSONObject().put("index", Integer.parseInt(call.param("index"))).put("state", update.getBoolean("state")));
    }

    static class Helpers extends ConcurrentHashMap<String, JSONObject> {
    }

    /** An invitation from the account to each address or phone, told on the stand-in's output. */
    private Answer share(Call call, String how) {
        Account account = call.requireAccount();
        for (String to : call.params("to")) {
            mService.say(how + " from " + account.login + " to " + to + ": " + call.param("text"));
        }
        return Answer.api(200, null);
    }

    /** The account's cloud: folder -> saved "message/part" ids. */
    private Answer saveToCloud(Call call) throws Exception {
        Cloud cloud = call.requireAccount().part(Cloud.class, a -> new Cloud());
        List<String> ids = call.params("ids");
        for (String id : ids) {
            cloud.computeIfAbsent(call.param("folder"), f -> new CopyOnWriteArrayList<>()).add(call.param("message") + "/" + id);
        }
        return Answer.api(200, new JSONObject().put("folder", call.param("folder")).put("saved", new JSONArray(ids)));
    }

    static class Cloud extends ConcurrentHashMap<String, List<String>> {
    }

    /**
     * The provider's web sign-in: a form for a login and password of this stand-in; a right pair
     * goes to redirect_uri with a code, a wrong one with an error_description.
     */
    private Answer signInPage(Call call) throws Exception {
        String redirect = call.param("redirect_uri");
        String login = call.param("login");
        if (login == null) {
            String hint = call.param("login_hint") == null ? "" : call.param("login_hint");
            return Answer.bytes("text/html; charset=utf-8", ("<html><body><form method=\"get\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\">"
                    + "<input name=\"login\" value=\"" + hint + "\"><input type=\"password\" name=\"password\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>").getBytes("UTF-8"));
        }
        Account account = mService.account(login);
        String target = account != null && account.password.equals(call.param("password"))
                ? "code=" + grant(account) : "error_description=" + URLEncoder.encode("Wrong login or password", "UTF-8");
        return Answer.status(302).header("Location", redirect + (redirect.contains("?") ? "&" : "?") + target);
    }

    /**
     * Google's user info for a bearer token that this stand-in gave (the device's Google accounts
     * are not its own): the address, and for the device sign-in's exchange an access and a refresh token.
     */
    private Answer userInfo(Call call) throws Exception {
        Account account = mService.bySession(call.session());
        return account == null ? Answer.status(401)
                : Answer.json(new JSONObject().put("email", account.login).put("access_token", grant(account)).put("refresh_token", refresh(account)));
    }

    /** Yahoo's and Google's code for tokens. */
    private Answer providerTokens(Call call) throws Exception {
        Account account = mService.bySession(call.param("code"));
        if (account == null) {
            return Answer.json(new JSONObject().put("error", "invalid_grant"));
        }
        account.tokens.remove(call.param("code"));
        return Answer.json(new JSONObject().put("access_token", grant(account)).put("refresh_token", refresh(account)).put("expires_in", 3600));
    }

    /** A provider refresh token for the sign-in code that cgi-bin/auth takes with oauth_provider. */
    private Answer signInCode(Call call) throws Exception {
        Account account = mService.bySession(call.param("refresh_token"));
        return account == null ? Answer.json(new JSONObject().put("status", "fail"))
                : Answer.json(new JSONObject().put("status", "ok").put("code", grant(account)));
    }

    /** A new code or token of the account: a live token of it, so cgi-bin/auth and oauth/token take it. */
    private static String grant(Account account) {
        String code = Accounts.newId();
        account.tokens.add(code);
        return code;
    }

    /** A new refresh token of the account, which oauth/token also takes (Authenticator's direct access). */
    private static String refresh(Account account) {
        String token = grant(account);
        account.refreshTokens.add(token);
        return token;
    }

    private String grantLogin(String token) {
        Account account = mService.bySession(token);
        return account == null ? null : account.login;
    }
}
