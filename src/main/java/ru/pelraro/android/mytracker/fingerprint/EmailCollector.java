/*
 * Stores an email array and publishes it as a single comma-joined "email" parameter.
 */
package ru.pelraro.android.mytracker.fingerprint;

import ru.pelraro.android.mytracker.utils.StringArrays;

public final class EmailCollector extends FingerprintGroup {

    private String[] emails;

    public void setEmails(String[] emails) {
        this.emails = emails;
        // An empty array joins to "", which putParam stores rather than removes.
        putParam("email", StringArrays.join(emails));
    }

}
