/*
 * Loads search results page by page and merges them into the database. Each page of up to 100
 * messages is requested from the transport. The handler tags the messages with a search object
 * that carries the server's total count and adds them to the loaded list. It then either requests
 * the next page or, when done, queues one merge of everything loaded at the original offset. A
 * failed request becomes this command's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeSearchMessages;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.KeyValueSource;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchMailsCommand extends BaseLoadMailsCommand2<MailMessage, MailboxSearch, MailboxSearch> {

    private int searchMode;

    private final LoadMailsParams<MailboxSearch> params;

    private final int offset;

    private final int limit;

    public SearchMailsCommand(Context context, LoadMailsParams<MailboxSearch> params, int searchMode, RequestInitiator initiator) {
        super(context, params, initiator);
        this.searchMode = searchMode;
        this.params = params;
        this.offset = params.getOffset();
        this.limit = params.getLimit();
        // The first page request is queued from the constructor.
        onLoaded();
    }

    @Override
    protected void onLoaded() {
        addCommand(createMainCommand(params));
    }

    @Override
    boolean hasMoreMessages(List<MailMessage> mails, MailboxSearch mailContainer, int limit) {
        // Another page is needed only when this page was full at 100 and fewer than limit messages
        // are loaded in total. Example: with limit 150, a first page of 100 leads to another
        // request, and a second page of 60 stops it.
        return mails.size() > 0 && getLoadedItems().size() < limit && mails.size() == 100;
    }

    @Override
    long getTotalCount() {
        return params.getContainerId().getServerItemsCount();
    }

    @Override
    BaseCommand<?, ?> buildRequest(LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
        // Page numbers start at 1 and advance with what is loaded: offset 0 with nothing loaded
        // gives page 1, and page 2 after 100 are loaded. Offset 250 gives (250 + 0 + 100) / 100 =
        // 3.
        int pageToLoad = (params.getOffset() + getLoadedItems().size() + 100) / 100;
        return params.getMailboxContext().getTransport().createSearchCommand(mContext, params.getMailboxContext(), pageToLoad, 100, searchMode, params.getContainerId());
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> buildMergeChunk(List<MailMessage> result, int startPosition) {
        return new MergeSearchMessages(mContext, new MergeMailItems.MergeItemsParams<>(result, params, startPosition));
    }

    @Override
    protected <V> V onExecuteCommand(BaseCommand<?, V> cmd) {
        V result = super.onExecuteCommand(cmd);
        if (isMainSuccess(cmd, result)) {
            handleSearchResponse((KeyValueSource<MailMessage, MailboxSearch>) ((CommandStatus.OK)result).getData());
        } else if (isMainFailure(cmd, result)) {
            setResult(result);
        }
        return result;
    }

    void handleSearchResponse(KeyValueSource<MailMessage, MailboxSearch> response) {
        // The response must be a SearchResult, or the cast fails.
        SearchResult searchResult = (SearchResult) response;
        MailboxSearch fakeSearch = new MailboxSearch(params.getContainerId());
        fakeSearch.setServerItemsCount(searchResult.getServerItemsCount());
        setMails(Collections.singletonList(fakeSearch));
        // The response needs at least one value. The first one is used as the container for the
        // next page.
        MailboxSearch mailboxSearch = searchResult.getValues().iterator().next();
        List<MailMessage> mails = new ArrayList<>(response.getKeys());
        // Every message points to the new search object, which carries the server count from this
        // response.
        attachSearch(mails, fakeSearch);
        addLoadedItems(mails);
        if (hasMoreMessages(mails, mailboxSearch, limit)) {
            // The same offset is passed again, and buildRequest derives the next page from the
            // count loaded so far.
            addCommand(createMainCommand(new LoadMailsParams<>(getMailboxContext(), mailboxSearch, params.getOffset(), params.getLimit())));
        } else {
            // All pages are merged at once, starting at the offset the command was created with.
            addCommand(prepareMergeChunk(getLoadedItems(), offset));
        }
    }

    private void attachSearch(List<MailMessage> mails, MailboxSearch fakeSearch) {
        for (MailMessage mailMessage : mails) {
            mailMessage.setMailboxSearch(fakeSearch);
        }
    }

    @Override
    protected List<BaseCommand> createChildCommands(Collection<Long> mailIdToRequest, Collection<String> newMailsIdsToRequest) {
        // No follow-up commands are created per message.
        return new ArrayList<>();
    }
}
