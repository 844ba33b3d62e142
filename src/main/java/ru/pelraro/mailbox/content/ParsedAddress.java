/*
 * Splits a raw address string into a display name, the list of e-mail values and a comma-separated
 * short form for lists, all computed once in the constructor.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;

public class ParsedAddress
        implements Serializable {
    final String mAddressConcise;
    final List<String> mEmails;
    final String mName;

    /**
     * Null or empty input becomes an empty string. The name comes from the first parsed address
     * (empty if it has none), or is the raw text when nothing parses. In the short form each
     * address gives its name, else its e-mail, else nothing; entries (Ann, a@x) and (no name, b@y)
     * give "Ann, b@y".
     */
    public ParsedAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            address = "";
        }
        EmailAddress[] emailsList = AddressParser.parse(address);

        if (emailsList.length == 0) {
            mName = address;
        } else {
            String name = emailsList[0].getName();
            mName = name == null ? "" : name;
        }

        mEmails = new ArrayList<String>();

        ArrayList<String> forConcise = new ArrayList<String>();
        for (EmailAddress emailAddr : emailsList) {
            String nameForAnyEmail = emailAddr.getName();
            String emailValue = emailAddr.getEmail();
            mEmails.add(emailValue);
            if (!TextUtils.isEmpty(nameForAnyEmail)) {
                forConcise.add(nameForAnyEmail);
            } else {
                if (!TextUtils.isEmpty(emailValue)) {
                    forConcise.add(emailValue);
                }
            }
        }
        mAddressConcise = TextUtils.join(", ", forConcise);
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        List<String> emails = getEmails();
        return emails.isEmpty() ? "" : emails.get(0);
    }

    public List<String> getEmails() {
        return mEmails;
    }

    /**
     * Falls back to a localized placeholder when no address supplied a name or e-mail.
     */
    public String getAddrsConcise(Context context) {
        return TextUtils.isEmpty(mAddressConcise) ? context.getString(R.string.from_is_empty_in_list) : mAddressConcise;
    }
}
