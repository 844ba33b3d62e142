/*
 * Visits search criteria and folds each one into a single javax.mail SearchTerm, joining criteria
 * with AndTerm in visit order. A folder criterion is stored apart from the term. If no visited
 * criterion adds a term, getTerm stays null. visitWithAttachments and visitEnd add nothing.
 */
package ru.pelraro.mailbox.cmd.imap;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;

class ImapSearchTermBuilder implements MailboxSearch.Visitor {

    private SearchTerm term;
    private MailBoxFolder folder;

    @Override
    public void visitSearchText(String searchText) {
        // Free text matches either the body or the subject.
        SearchTerm[] terms = new SearchTerm[]{new BodyTerm(searchText), new SubjectTerm(searchText)};
        addTerm(new OrTerm(terms));
    }

    @Override
    public void visitFrom(String from) {
        addTerm(new FromStringTerm(from));
    }

    @Override
    public void visitTo(String to) {
        // The address may appear in To, Cc or Bcc.
        SearchTerm[] terms = new SearchTerm[]{
                new RecipientStringTerm(Message.RecipientType.TO, to),
                new RecipientStringTerm(Message.RecipientType.CC, to),
                new RecipientStringTerm(Message.RecipientType.BCC, to)};
        addTerm(new OrTerm(terms));
    }

    @Override
    public void visitSubject(String subject) {
        addTerm(new SubjectTerm(subject));
    }

    @Override
    public void visitFlagged() {
        addTerm(new FlagTerm(new Flags(Flags.Flag.FLAGGED), true));
    }

    @Override
    public void visitUnread() {
        // Unread means the SEEN flag is not set.
        addTerm(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
    }

    @Override
    public void visitWithAttachments() {
    }

    @Override
    public void visitFolder(MailBoxFolder folder) {
        // A later folder criterion replaces an earlier one.
        this.folder = folder;
    }

    @Override
    public void visitDateRange(MailboxSearch.SearchBeginDate beginDate, MailboxSearch.SearchEndDate endDate) {
        // Forms a half-open range: received on or after the begin date and strictly before the end
        // date.
        addTerm(new ReceivedDateTerm(ComparisonTerm.GE, beginDate.getDate()));
        addTerm(new ReceivedDateTerm(ComparisonTerm.LT, endDate.getDate()));
    }

    @Override
    public void visitEnd() {
    }

    public SearchTerm getTerm() {
        return term;
    }

    public MailBoxFolder getFolder() {
        return folder;
    }

    /**
     * For example, subject then unread gives And(Subject, Flag), and a third criterion wraps that
     * as And(And(Subject, Flag), third).
     */
    private void addTerm(SearchTerm newTerm) {
        if (term == null) {
            term = newTerm;
        } else {
            term = new AndTerm(term, newTerm);
        }
    }

    public boolean hasFolder() {
        return folder != null;
    }

}
