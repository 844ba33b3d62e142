/*
 * Groups the to, cc and bcc address lists for RecipientsValidator. The lists are stored by
 * reference, so later changes to the caller's lists show through the getters.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.util.List;

import ru.pelraro.util.email.EmailAddress;

public class RecipientsData {

    private final List<EmailAddress> to;
    private final List<EmailAddress> cc;
    private final List<EmailAddress> bcc;

    public RecipientsData(List<EmailAddress> to, List<EmailAddress> cc, List<EmailAddress> bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    public List<EmailAddress> getTo() {
        return to;
    }

    public List<EmailAddress> getCc() {
        return cc;
    }

    public List<EmailAddress> getBcc() {
        return bcc;
    }
}
