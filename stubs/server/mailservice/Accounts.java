/*
 * The accounts part of the mail service stand-in (see MailService): sign-in (cgi-bin/auth and the
 * oauth/token grants; an outside mailbox whose password the IMAP server of MailService.imap takes
 * is kept as an account), sessions and tokens, logout and the end of the other sessions, registration
 * (api/v1/user/signup*, doregistration, the captcha), and the account's own settings: name and
 * signatures, avatar, phone change and deletion, confirmed by codes that the real service would
 * send by SMS and that the stand-in prints instead. Paths, fields and answers are those of the
 * app's commands in ru.pelraro.auth.request, ru.pelraro.registration.request and
 * ru.pelraro.mailbox.cmd.server.
 */
package mailservice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.json.JSONArray;
import org.json.JSONObject;

public class Accounts {

    /**
     * A step waiting to be confirmed: a code sent to a phone (the address), a captcha, or the
     * registration of an outside mailbox (the address is its login).
     */
    private static class Pending {
        final Account account;
        final String target;
        final String address;
        String code;
        int tries;

        Pending(Account account, String target, String address) {
            this.account = account;
            this.target = target;
            this.address = address;
        }
    }

    /** 3x5 pixel digits of the captcha picture, a row of three bits after another. */
    private static final int[] DIGITS = {075557, 026227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};

    private final MailService mService;
    private final SecureRandom mRandom = new SecureRandom();
    /** Codes by the token that confirms them: phone codes, captchas (by cookie), doregistrations. */
    private final Map<String, Pending> mPending = new ConcurrentHashMap<>();
    /** Confirmed registration phones by their phone token. */
    private final Map<String, String> mPhoneTokens = new ConcurrentHashMap<>();

    Accounts(MailService service) {
        mService = service;
        service.on("/cgi-bin/auth", this::auth);
        service.on("/oauth/token", this::token);
        service.on("/cgi-bin/logout", this::logout);
        service.on("/api/v1/user/sessions/terminate", call -> {
            Account account = call.requireAccount();
            // the other devices' sessions and tokens end; the caller's session stays
            account.sessions.retainAll(Collections.singleton(call.session()));
            account.tokens.retainAll(Collections.singleton(call.session()));
            account.refreshTokens.clear();
            mService.say(account.login + " signed out on all other devices");
            return Answer.api(200, null);
        });
        service.on("/api/v1/user/short", call -> {
            Account account = call.requireAccount();
            return Answer.api(200, new JSONObject().put("name", new JSONObject().put("first", account.firstName).put("last", account.lastName)));
        });
        service.on("/api/v1/user/edit", this::edit);
        service.on("/api/v1/user/avatar", this::avatar);
        service.on("/api/v1/user/phones/check", call -> {
            Account account = call.requireAccount();
            return sent(send(null, new Pending(account, "check_phone", account.phone)));
        });
        service.on("/api/v1/user/phones/call", this::call);
        service.on("/api/v1/user/phones/check/confirm", call -> confirm(call, "check_phone", pending -> {
            String token = newId();
            mPending.put(token, new Pending(pending.account, "change_phone_allowed", pending.address));
            return new JSONObject().put("token", token);
        }));
        service.on("/api/v1/user/phones/change", call -> {
            Pending allowed = mPending.get(String.valueOf(call.param("token")));
            if (allowed == null || allowed.account != call.requireAccount() || !allowed.target.equals("change_phone_allowed")) {
                return error("invalid_code");
            }
            return sent(send(null, new Pending(allowed.account, "change_phone", call.param("phone"))));
        });
        service.on("/api/v1/user/phones/change/confirm", call -> confirm(call, "change_phone", pending -> {
            // the permission of the old phone's code holds for other numbers until one is confirmed
            mPending.values().removeIf(allowed -> allowed.account == pending.account && allowed.target.equals("change_phone_allowed"));
            pending.account.phone = pending.address;
            mService.say(pending.account.login + " has the phone " + pending.address);
            return new JSONObject().put("phone", pending.address);
        }));
        service.on("/api/v1/user/delete", call -> {
            Account account = call.requireAccount();
            return sent(send(null, new Pending(account, "delete_account", account.phone)));
        });
        service.on("/api/v1/user/delete/confirm", call -> confirm(call, "delete_account", pending -> {
            mService.removeAccount(pending.account.login);
            mService.say(pending.account.login + " deleted");
            return new JSONObject();
        }));
        service.on("/api/v1/user/signup/exists", this::suggests);
        service.on("/api/v1/user/signup/suggests", this::suggests);
        service.on("/api/v1/user/signup/phone", call -> {
            String phone = call.param("phone");
            if (phone == null || !phone.replaceAll("[ ()+-]", "").matches("\\d{5,15}")) {
                mService.say("phone refused: " + phone);
                return refusal("phone", "invalid");
            }
            return ok(new JSONObject().put("reg_token", send(null, new Pending(null, "signup", phone))));
        });
        service.on("/api/v1/user/signup/phone/confirm", call -> {
            Pending pending = mPending.get(String.valueOf(call.param("reg_token")));
            if (pending == null || !pending.target.equals("signup") || !pending.code.equals(call.param("code"))) {
                mService.say("code refused: " + call.param("code"));
                return refusal("code", "invalid");
            }
            mPending.remove(call.param("reg_token"));
            String phoneToken = newId();
            mPhoneTokens.put(phoneToken, pending.address);
            return ok(new JSONObject().put("phone_token", phoneToken));
        });
        service.on("/api/v1/user/signup", call -> signup(call, mPhoneTokens.get(String.valueOf(call.param("reg_token")))));
        service.on("/api/v1/user/signup/question", call -> {
            Pending captcha = mPending.remove(String.valueOf(call.cookie("mrcu")));
            if (captcha == null || !captcha.code.equals(call.param("captcha"))) {
                return refusal("captcha", "invalid");
            }
            if (empty(call.param("question")) || empty(call.param("answer"))) {
                return refusal(empty(call.param("question")) ? "question" : "answer", "required");
            }
            return signup(call, null);
        });
        service.on("/c/", this::captcha);
        service.on("/api/v1/user/doregistration", call -> {
            Pending pending = mPending.get(String.valueOf(call.param("token")));
            if (pending == null || !pending.target.equals("doregistration") || !pending.address.equalsIgnoreCase(call.param("login"))) {
                return refusal("auth_token", "invalid");
            }
            mPending.remove(call.param("token"));
            Account account = mService.addAccount(pending.address, null);
            name(account, call.param("name.first"), call.param("name.last"));
            mService.say("registered " + account.login + " (an outside mailbox)");
            return ok(new JSONObject().put("login", account.login));
        });
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The answer to a request whose session is missing or ended: the app signs in again. */
    Answer noSession(Call call) {
        return call != null && call.path().startsWith("/api/") ? Answer.api(403, null)
                : Answer.legacy("NoAuth", new JSONObject());
    }

    // ---- sign-in ----

    private static Answer status(String status, JSONObject body) throws Exception {
        return Answer.json(new JSONObject().put("status", status).put("body", body));
    }

    private Answer auth(Call call) throws Exception {
        String login = call.param("Login");
        Account account = mService.account(login);
        String accessToken = call.param("access_token");
        boolean signedIn;
        // the password, or for a mailbox registered by phone the secret its registration gave
        String secret = call.param("Password") != null ? call.param("Password") : call.param("PhoneToken");
        if (secret != null && account == null && imapAccepts(login, secret)) {
            // an outside mailbox: its provider's server takes the password, and the service keeps it
            account = mService.addAccount(login, secret);
            signedIn = true;
        } else if (secret != null) {
            signedIn = account != null && secret.equals(account.password);
        } else if (accessToken != null || call.param("code") != null) {
            // a provider that tells no login (Yahoo): the service names the account of the token
            account = account == null && empty(login) ? mService.bySession(accessToken) : account;
            if (account == null && !empty(login)) {
                // An outside mailbox signs in the first time: the service registers it first.
                String token = newId();
                mPending.put(token, new Pending(null, "doregistration", login.trim().toLowerCase()));
                return status("doregistration", new JSONObject().put("login", login).put("token", token));
            }
            // an outside mailbox (its provider vouches for the token), or an own one with a token of oauth/token
            signedIn = account != null && (account.password == null || account.tokens.contains(accessToken));
        } else {
            signedIn = false;
        }
        if (!signedIn) {
            mService.say("sign-in refused: " + login);
            return status("fail", new JSONObject());
        }
        String session = newId();
        account.sessions.add(session);
        mService.say("signed in: " + account.login);
        return status("ok", new JSONObject().put("login", account.login)).cookie("Mpop", session);
    }

    /** Whether the IMAP server of the outside mailboxes (MailService.imap) takes the login and password. */
    private boolean imapAccepts(String login, String password) {
        if (mService.imap == null || empty(login)) {
            return false;
        }
        Properties properties = new Properties();
        properties.setProperty("mail.imaps.ssl.trust", "*");
        try {
            Store store = Session.getInstance(properties).getStore("imaps");
            store.connect(mService.imap.getHostString(), mService.imap.getPort(), login.trim(), password);
            store.close();
            return true;
        } catch (MessagingException e) {
            return false;
        }
    }

    /** oauth/token: the password, refresh token and authorization code grants. */
    private Answer token(Call call) throws Exception {
        String grant = String.valueOf(call.param("grant_type"));
        Account account = null;
        if (grant.equals("password")) {
            account = mService.account(call.param("username"));
            if (account == null || account.password == null || !account.password.equals(call.param("password"))) {
                return Answer.json(new JSONObject().put("error", "invalid_grant"));
            }
        } else if (grant.equals("refresh_token")) {
            String refresh = String.valueOf(call.param("refresh_token"));
            for (Account known : mService.accounts()) {
                account = known.refreshTokens.contains(refresh) ? known : account;
            }
            if (account == null) {
                return Answer.json(new JSONObject().put("error", "invalid_grant"));
            }
        } else if (!grant.equals("authorization_code")) {
            return Answer.json(new JSONObject().put("error", "unsupported_grant_type"));
        } else if ((account = mService.bySession(call.param("code"))) == null) {
            // a code of the stand-in's web sign-in (Services.signInPage), spent here
            return Answer.json(new JSONObject().put("error", "invalid_grant"));
        } else {
            account.tokens.remove(call.param("code"));
        }
        String access = newId();
        String refresh = grant.equals("refresh_token") ? call.param("refresh_token") : newId();
        account.tokens.add(access);
        account.refreshTokens.add(refresh);
        return Answer.json(new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600));
    }

    private Answer logout(Call call) {
        Account account = call.account();
        if (account != null) {
            account.sessions.remove(call.cookie("Mpop"));
        }
        return Answer.legacy("OK", new JSONObject());
    }

    // ---- the account's settings ----

    private static void name(Account account, String first, String last) {
        account.firstName = first == null ? "" : first;
        account.lastName = last == null ? "" : last;
        account.name = (account.firstName + " " + account.lastName).trim();
    }

    private Answer edit(Call call) throws Exception {
        Account account = call.requireAccount();
        if (call.param("name") != null) {
            JSONObject name = new JSONObject(call.param("name"));
            name(account, name.optString("first", ""), name.optString("last", ""));
        }
        if (call.param("signs") != null) {
            JSONArray signs = new JSONArray(call.param("signs"));
            account.signatures.clear();
            for (int i = 0; i < signs.length(); i++) {
                account.signatures.add(signs.getJSONObject(i).optString("sign"));
            }
        }
        return Answer.api(200, null);
    }

    private Answer avatar(Call call) throws Exception {
        Account account = call.requireAccount();
        Call.Part part = call.part("avatar");
        byte[] bytes = part == null ? new byte[0] : part.bytes();
        boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        boolean png = bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        String refused = bytes.length < 64 ? "too_small" : !jpeg && !png ? "unknown_format" : bytes.length > 10 << 20 ? "size_limit" : null;
        if (refused != null) {
            return error(refused);
        }
        account.avatar = bytes;
        return Answer.api(200, null);
    }

    // ---- codes sent to phones ----

    /** Keeps the pending code under a token (a new one unless given) and prints the code. */
    private String send(String token, Pending pending) {
        String key = token != null ? token : newId();
        pending.code = String.format("%06d", mRandom.nextInt(1000000));
        mPending.put(key, pending);
        mService.say("SMS code for " + (pending.account != null ? pending.account.login : "a new mailbox") + " ("
                + pending.target + (pending.address != null ? ", " + pending.address : "") + "): " + pending.code);
        return key;
    }

    private static Answer sent(String token) throws Exception {
        return Answer.api(200, new JSONObject().put("reg_token", token).put("code_length", 6).put("wait_seconds", 60));
    }

    private static Answer error(String reason) throws Exception {
        return Answer.json(new JSONObject().put("status", 400).put("error", reason));
    }

    /** phones/call: the code of a step again (the same token), or a new code for the step. */
    private Answer call(Call call) throws Exception {
        Account account = call.requireAccount();
        String token = call.param("tokens_id");
        Pending old = token == null ? null : mPending.get(token);
        if (old == null || old.account != account) {
            token = null;
            old = null;
        }
        String target = String.valueOf(call.param("target"));
        String phone = old != null ? old.address : call.param("phone");
        return sent(send(token, new Pending(account, target, phone)));
    }

    private interface Confirmed {
        JSONObject body(Pending pending) throws Exception;
    }

    /** Confirms the step whose token is the request's "reg_token" with the code in "code". */
    private Answer confirm(Call call, String target, Confirmed confirmed) throws Exception {
        Account account = call.requireAccount();
        String token = String.valueOf(call.param("reg_token"));
        Pending pending = mPending.get(token);
        if (pending == null || pending.account != account || !pending.target.equals(target)) {
            return error("invalid_code");
        }
        if (pending.code.equals(call.param("code"))) {
            mPending.remove(token);
            return Answer.api(200, confirmed.body(pending));
        }
        mService.say("code refused for " + account.login + " (" + target + ")");
        if (++pending.tries >= 3) {
            mPending.remove(token);
            return error("attempts_exceeded");
        }
        return error("invalid_code");
    }

    // ---- registration ----

    private static Answer ok(JSONObject body) throws Exception {
        return status("ok", body);
    }

    private static Answer refusal(String key, String error) throws Exception {
        return Answer.json(new JSONObject().put("status", "fail").put("body", new JSONArray().put(new JSONObject().put("key", key).put("error", error))));
    }

    private static String address(Call call) {
        String login = String.valueOf(call.param("login")).trim().toLowerCase();
        String domain = empty(call.param("domain")) ? "pelraro.ru" : call.param("domain").replace("@", "");
        return login.contains("@") ? login : login + "@" + domain;
    }

    /** Whether the address is taken, and free addresses made of the form's names and login. */
    private Answer suggests(Call call) throws Exception {
        String address = address(call);
        String domain = address.substring(address.indexOf('@') + 1);
        String first = String.valueOf(call.param("name.first")).trim().toLowerCase().replaceAll("[^a-z0-9]", "");
        String last = String.valueOf(call.param("name.last")).trim().toLowerCase().replaceAll("[^a-z0-9]", "");
        String login = address.substring(0, address.indexOf('@'));
        JSONArray alternatives = new JSONArray();
        for (String candidate : new String[] {login, first + "." + last, first + last, last + "." + first, login + "." + first,
                first + "." + last + "." + (1 + mRandom.nextInt(99))}) {
            if (candidate.matches("[a-z0-9][a-z0-9._-]*[a-z0-9]") && mService.account(candidate + "@" + domain) == null
                    && alternatives.length() < 4 && !alternatives.toString().contains("\"" + candidate + "@")) {
                alternatives.put(candidate + "@" + domain);
            }
        }
        return ok(new JSONObject().put("exists", mService.account(address) != null).put("login", login).put("domain", domain)
                .put("alternatives", alternatives));
    }

    /** Creates the mailbox of the form (with the phone confirmed for it, if any). */
    private Answer signup(Call call, String phone) throws Exception {
        if (call.path().endsWith("/signup") && phone == null) {
            return refusal("reg_token", "invalid");
        }
        String address = address(call);
        for (String field : new String[] {"name.first", "name.last", "login"}) {
            if (empty(call.param(field))) {
                return refusal(field, "required");
            }
        }
        if (!address.matches("[a-z0-9][a-z0-9._-]*@[a-z0-9.-]+")) {
            return refusal("login", "invalid");
        }
        if (mService.account(address) != null) {
            return refusal("login", "exists");
        }
        String password = call.param("password");
        if (empty(password)) {
            password = Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
        } else if (password.length() < 6) {
            return refusal("password", "weak");
        }
        Account account = mService.addAccount(address, password);
        account.phone = phone;
        mPhoneTokens.remove(String.valueOf(call.param("reg_token")));
        name(account, call.param("name.first"), call.param("name.last"));
        mService.say("registered " + account.login + (phone != null ? " with the phone " + phone : ""));
        return ok(new JSONObject().put("email", account.login).put("password", password));
    }

    /** c/{size}: a picture of a code of that many digits, with the mrcu cookie it is answered with. */
    private Answer captcha(Call call) throws Exception {
        int size = Math.max(1, Math.min(10, Integer.parseInt(call.path().substring(3).replaceAll("\\D", "0"))));
        Pending pending = new Pending(null, "captcha", null);
        String cookie = newId();
        pending.code = "";
        int scale = 6;
        BufferedImage image = new BufferedImage((size * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < image.getWidth() * image.getHeight(); i++) {
            image.setRGB(i % image.getWidth(), i / image.getWidth(), 0xffffff);
        }
        for (int d = 0; d < size; d++) {
            int digit = mRandom.nextInt(10);
            pending.code += digit;
            for (int bit = 0; bit < 15; bit++) {
                if ((DIGITS[digit] >> (14 - bit) & 1) != 0) {
                    for (int p = 0; p < scale * scale; p++) {
                        image.setRGB(((d * 4 + 1) + bit % 3) * scale + p % scale, (1 + bit / 3) * scale + p / scale, 0x202020);
                    }
                }
            }
        }
        mPending.put(cookie, pending);
        mService.say("captcha: " + pending.code);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Answer.bytes("image/png", png.toByteArray()).cookie("mrcu", cookie);
    }
}
