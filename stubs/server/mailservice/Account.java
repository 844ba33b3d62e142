/*
 * One account of the mail service stand-in (see MailService): password, profile, phone,
 * signatures, avatar, its live sessions and tokens, and each part's own state of it.
 */
package mailservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Account {

    public final String login;
    public String password;
    public String name;
    public String firstName = "";
    public String lastName = "";
    public String phone;
    public final List<String> signatures = new ArrayList<>();
    public byte[] avatar;
    /** Session ids (the Mpop cookie) and access tokens that are live, and refresh tokens. */
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, Object> mParts = new ConcurrentHashMap<>();

    Account(String login, String password) {
        this.login = login;
        this.password = password;
        this.name = login.substring(0, login.indexOf('@') < 0 ? login.length() : login.indexOf('@'));
        this.firstName = name;
    }

    @SuppressWarnings("unchecked")
    public <T> T part(Class<T> type, Function<Account, T> make) {
        return (T) mParts.computeIfAbsent(type, t -> make.apply(this));
    }
}
