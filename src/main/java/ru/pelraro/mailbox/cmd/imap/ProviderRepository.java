/*
 * Looks up mail provider settings by email domain from a JSON asset bundled with the app. The
 * first findProviderInfo call triggers ensureLoaded, which reads "providers.json" in full and
 * turns each top-level key into a MailProvider through parseProvider, parseDomainMatches,
 * parseMailboxes and parseServers. Later calls reuse the cached list. A provider is kept only if
 * it has a domain-match array plus at least one usable IMAP and one usable SMTP endpoint. A lookup
 * returns the first provider whose patterns fully match the domain, or null.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProviderRepository extends ProvidersInfoStorage {

    private final Context context;
    /**
     * Null until ensureLoaded runs; the parse methods add to it directly.
     */
    private List<MailProvider> providers;

    ProviderRepository(Context context) {
        this.context = context;
    }

    private void parseJson(String providersJsonData) throws JSONException {
        JSONObject root = new JSONObject(providersJsonData);
        Iterator<String> keys = root.keys();
        // Providers are stored in the order the JSONObject yields its keys, and that order decides
        // which provider wins when several patterns match one domain.
        while (keys.hasNext()) {
            String providerName = keys.next();
            parseProvider(providerName, root.getJSONObject(providerName));
        }
    }

    private String readProvidersAsset(Context context) throws IOException {
        BufferedReader r = null;
        try {
            InputStream is = context.getAssets().open("providers.json");
            r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are concatenated without line breaks; whitespace between JSON tokens does not
            // need them.
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            // Closing the reader also closes the asset stream. If open() itself throws, nothing
            // was opened and r stays null.
            if (r != null) {
                r.close();
            }
        }
    }

    private void parseProvider(String providerName, JSONObject providerJson) throws JSONException {
        if (!providerJson.has("domain-match")) {
            return;
        }
        MailProvider provider = new MailProvider(providerName);
        parseDomainMatches(provider, providerJson);
        if (providerJson.has("mailboxes")) {
            parseMailboxes(provider, providerJson);
        }
        if (providerJson.has("servers")) {
            parseServers(provider,providerJson);
        }
        // A provider missing either side is dropped, so a lookup for its domain returns null or
        // reaches a later matching provider.
        if (!provider.getIncomingServers().isEmpty() && !provider.getOutgoingServers().isEmpty()) {
            providers.add(provider);
        }
    }

    private void parseServers(MailProvider provider, JSONObject providerJson) throws JSONException {
        JSONObject servers = providerJson.getJSONObject("servers");
        for (Endpoint ep : getEndpoints(servers, "imap")) {
            provider.addIncomingServer(ep);
        }
        for (Endpoint ep : getEndpoints(servers, "smtp")) {
            provider.addOutgoingServer(ep);
        }
    }

    private List<Endpoint> getEndpoints(JSONObject servers, String key) throws JSONException {
        // A missing protocol key yields an empty immutable list, which the callers only iterate.
        List<Endpoint> results = servers.has(key) ? parseEndpoints(servers.getJSONArray(key)) : Collections.<Endpoint>emptyList();
        return results;
    }

    private List<Endpoint> parseEndpoints(JSONArray endpoints) throws JSONException {
        List<Endpoint> endpointList = new ArrayList<>();
        for (int i = 0; i < endpoints.length(); i++) {
            JSONObject epJsonObj = endpoints.getJSONObject(i);
            // Absent flags count as false; getBoolean throws JSONException if a present value
            // cannot be read as a boolean.
            boolean ssl = epJsonObj.has("ssl") && epJsonObj.getBoolean("ssl");
            boolean tls = epJsonObj.has("starttls") && epJsonObj.getBoolean("starttls");
            // An endpoint needs a hostname, a port and at least one of ssl or starttls, otherwise
            // it is skipped. When both flags are true SSL is chosen, e.g. {ssl:true,
            // starttls:true} gives Endpoint.Auth.SSL.
            if (epJsonObj.has("hostname") && epJsonObj.has("port") && (ssl || tls)) {
                Endpoint endpoint = new Endpoint(epJsonObj.getString("hostname"), epJsonObj.getInt("port"),
                        (ssl) ? Endpoint.Auth.SSL : Endpoint.Auth.TLS);
                if (epJsonObj.has("auth-mechanism")) {
                    // An unknown mechanism name makes valueOf throw IllegalArgumentException. That
                    // is not a JSONException, so ensureLoaded does not wrap it.
                    endpoint.setMechanism(Endpoint.AuthMechanism.valueOf(epJsonObj.getString("auth-mechanism")));
                }
                endpointList.add(endpoint);
            }
        }
        return endpointList;
    }

    private void parseMailboxes(MailProvider mailProvider, JSONObject providerJson) throws JSONException {
        JSONObject mailboxes = providerJson.getJSONObject("mailboxes");
        // Each known key stores the provider's folder name under a fixed id, so getMailboxId(name)
        // later returns that id. Keys that are not present leave no entry.
        parseMailboxId(mailProvider, mailboxes, "drafts", 500001L);
        parseMailboxId(mailProvider, mailboxes, "spam", 950L);
        parseMailboxId(mailProvider, mailboxes, "sentmail", 500000L);
        parseMailboxId(mailProvider, mailboxes, "trash", 500002L);
        parseMailboxId(mailProvider, mailboxes, "allmail", 500009L);
    }

    private void parseMailboxId(MailProvider mailProvider, JSONObject mailboxes, String key, long id) throws JSONException {
        if (mailboxes.has(key)) {
            mailProvider.putMailboxId(id, mailboxes.getString(key));
        }
    }


    private void parseDomainMatches(MailProvider mailProvider, JSONObject providerJson) throws JSONException {
        // Each string is compiled as a full-match regular expression; parseProvider has already
        // checked that the key exists.
        JSONArray domainMatch = providerJson.getJSONArray("domain-match");
        for (int i = 0; i < domainMatch.length(); i++) {
            mailProvider.addDomainPattern(domainMatch.getString(i));
        }
    }

    @Override
    public MailProvider findProviderInfo(String domain) throws SearchException {
        ensureLoaded();
        for (MailProvider provider : providers) {
            if (provider.matchesDomain(domain)) {
                return provider;
            }
        }
        return null;
    }

    private void ensureLoaded() throws SearchException {
        if (providers == null) {
            // The list is assigned before parsing because parseProvider adds each provider to it
            // as it is read.
            providers = new ArrayList<>();
            try {
                final String json = readProvidersAsset(context);
                parseJson(json);
            } catch (IOException | JSONException ex) {
                // IO and JSON failures are reported as a SearchException with the cause attached.
                throw new SearchException("Cannot parse providers list", ex);
            }
        }
    }
}
