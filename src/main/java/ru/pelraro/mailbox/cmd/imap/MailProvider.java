/*
 * Describes one mail provider. It holds a display name, regular-expression patterns for the email
 * domains it serves, incoming and outgoing server endpoints kept in insertion order, and a map
 * from mailbox name to numeric id.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MailProvider {

    private final String name;
    private final Map<String, Long> mailboxIds = new Hashtable<>();

    private final List<Pattern> domainPatterns = new ArrayList<>();
    private List<Endpoint> incomingServers = new ArrayList<>();
    private List<Endpoint> outgoingServers = new ArrayList<>();

    MailProvider(String name) {
        this.name = name;
    }

    public long getMailboxId(String mailboxName) {
        // Returns -1 for names with no entry. A null name throws, because Hashtable rejects null
        // keys.
        return mailboxIds.containsKey(mailboxName) ? mailboxIds.get(mailboxName) : -1;
    }

    void putMailboxId(long mailboxId, String mailboxName) {
        // A repeated mailbox name replaces its earlier id.
        mailboxIds.put(mailboxName, mailboxId);
    }

    boolean matchesDomain(String domain) {
        for (Pattern p : domainPatterns) {
            // matches() requires the whole domain to match the pattern, not just a substring, so
            // "pelraro.ru" does not match "xmail.ru" unless the pattern allows a prefix.
            if (p.matcher(domain).matches()) {
                return true;
            }
        }
        return false;
    }

    void addDomainPattern(String pattern) {
        // An invalid pattern throws PatternSyntaxException here, when the provider is being built.
        domainPatterns.add(Pattern.compile(pattern));
    }

    @Override
    public String toString() {
        return name;
    }

    public void addIncomingServer(Endpoint endpoint) {
        incomingServers.add(endpoint);
    }

    public void addOutgoingServer(Endpoint endpoint) {
        outgoingServers.add(endpoint);
    }

    public List<Endpoint> getIncomingServers() {
        // Returns the live list, so callers can modify the provider's servers directly.
        return incomingServers;
    }

    public List<Endpoint> getOutgoingServers() {
        return outgoingServers;
    }
}
