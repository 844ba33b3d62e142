/*
 * Describes one mail provider: a name returned by toString, login regexes that decide whether a
 * login belongs to it, numeric settings keyed by string, an authentication mechanism that defaults
 * to PLAIN, and two endpoint lists. Patterns and settings are filled only through package-private
 * methods.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ProviderInfo {
    public enum AuthMechanism {
        PLAIN,
        XOAUTH2,
        ATOKEN
    }

    private final String name;
    private final List<Pattern> patterns = new ArrayList<Pattern>();
    /**
     * Hashtable rejects null keys and values, so a null hash makes setLongSetting and
     * getLongSetting throw.
     */
    private final Map<String, Long> longSettings = new Hashtable<String, Long>(); //NOSONAR
    private AuthMechanism authMechanism = AuthMechanism.PLAIN;
    private List<Endpoint> primaryEndpoints = new ArrayList<Endpoint>();
    private List<Endpoint> secondaryEndpoints = new ArrayList<Endpoint>();

    ProviderInfo(String name) {
        this.name = name;
    }

    public void setAuthMechanism(AuthMechanism authMechanism) {
        this.authMechanism = authMechanism;
    }

    public AuthMechanism getAuthMechanism() {
        return authMechanism;
    }

    /**
     * A missing key yields -1, which looks the same as a stored -1.
     */
    public long getLongSetting(String hash) {
        if (longSettings.containsKey(hash)) {
            return longSettings.get(hash);
        }
        return -1;
    }

    void setLongSetting(long value, String hash) {
        longSettings.put(hash, value);
    }

    /**
     * matches() must cover the whole login. With no patterns added, this returns false.
     */
    boolean matchesPattern(String login) {
        for (Pattern p : patterns) {
            if (p.matcher(login).matches()) {
                return true;
            }
        }
        return false;
    }

    void addPattern(String pattern) {
        patterns.add(Pattern.compile(pattern));
    }

    @Override
    public String toString() {
        return name;
    }

    public void addPrimaryEndpoint(Endpoint endpoint) {
        primaryEndpoints.add(endpoint);
    }

    public void addSecondaryEndpoint(Endpoint endpoint) {
        secondaryEndpoints.add(endpoint);
    }

    /**
     * Returns the live list, so callers' changes show here.
     */
    public List<Endpoint> getPrimaryEndpoints() {
        return primaryEndpoints;
    }

    public List<Endpoint> getSecondaryEndpoints() {
        return secondaryEndpoints;
    }
}
