/*
 * Runs a mailbox search over IMAP as a chain of commands. The search criteria become a javax.mail
 * term, and the folders come either from the criteria or from the local folder list. A pre-search
 * over those folders returns message ids, and a ranged search over those ids returns the page of
 * messages and the total count, delivered as a SearchResult. When the criteria yield no term, the
 * command ends at once with an empty result. The folder list set before the store is ready is what
 * onStoreReady hands to the pre-search.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.SearchResult;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapSearchPipelineCommand extends ImapCommandGroup {

    private final MailboxSearch search;
    private final ImapSearchTermBuilder termBuilder;
    /**
     * Null until it is set, either from the folder in the criteria or from the filtered
     * LoadFolders result.
     */
    private List<MailBoxFolder> folders;
    private final int rangeStart;
    private final int rangeEnd;

    public ImapSearchPipelineCommand(Context context, MailboxContext mailboxContext, int rangeStart, int rangeEnd, MailboxSearch search) {
        super(context, mailboxContext);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.search = search;

        // The visitor ANDs all supported criteria into one term and keeps any folder criterion
        // apart.
        termBuilder = search.acceptVisitor(new ImapSearchTermBuilder());
        if (termBuilder.getTerm() != null) {
            if (termBuilder.hasFolder()) {
                folders = Collections.singletonList(termBuilder.getFolder());
            } else {
                // With no folder in the criteria, every folder for the profile's login is loaded
                // and then filtered when the result arrives.
                addCommandAtFront(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
            }
        } else {
            // нет нужного критерия
            removeAllCommands();
            deliverResult(new SearchResult(Collections.emptyList(), 0, this.search));
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof LoadFolders) {
            List<MailBoxFolder> list = ((AsyncDbHandler.CommonResponse) result).getList();
            // A null or empty folder list ends the whole search with an ERROR status.
            if (list == null || list.isEmpty()) {
                finishWithStatus(new CommandStatus.ERROR());
            } else {
                this.folders = filterServiceFolders(list);
            }
        } else if (command instanceof ImapPreSearchCommand && result instanceof CommandStatus.OK) {
            // The pre-search data is used as the list of message ids. Together with the requested
            // range it forms the parameters for the actual search.
            List messageIds = (List) ((CommandStatus.OK) result).getData();
            final ImapSearchCommand.SearchParams searchParams = new ImapSearchCommand.SearchParams(rangeStart, rangeEnd, messageIds);
            addCommand(new ImapSearchCommand(getStore(), searchParams));
        } else if (command instanceof ImapSearchCommand && result instanceof CommandStatus.OK) {
            ImapSearchCommand.SearchResult searchResult = ((CommandStatus.OK<ImapSearchCommand.SearchResult>) result).getData();
            final int totalCount = searchResult.getTotalCount();
            deliverResult(new SearchResult(searchResult.getMessages(), totalCount, search));
        }
        return result;
    }

    private void deliverResult(SearchResult result) {
        setResult(new CommandStatus.OK<SearchResult>(result));
    }

    // folders with these ids are left out of the search
    private List<MailBoxFolder> filterServiceFolders(List<MailBoxFolder> list) {
        // Keeps the original order. For example, ids [1, 950, 7] leave folders 1 and 7.
        List<MailBoxFolder> result = new ArrayList<>(list.size());
        for (MailBoxFolder folder : list) {
            if (folder.getId().longValue() != 950L &&
                    folder.getId().longValue() != 500002L &&
                    folder.getId().longValue() != 500009L) {
                result.add(folder);
            }
        }
        return result;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // Uses the folders as they stand at this point: a singleton list from the criteria, or the
        // filtered loaded list.
        ImapPreSearchCommand.PreSearchParams params =
                new ImapPreSearchCommand.PreSearchParams(termBuilder.getTerm(), folders);
        addCommand(new ImapPreSearchCommand(params, store));
    }
}
