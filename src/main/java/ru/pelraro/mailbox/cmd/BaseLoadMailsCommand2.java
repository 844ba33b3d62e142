/*
 * Shared base for composite commands that load a page of items through a server request, merge
 * them into the database in chunks and wrap the outcome in a LoadResult. Subclasses build the
 * request in buildRequest and each merge step in buildMergeChunk. createMainCommand and
 * prepareMergeChunk keep the command they built, so the isMain… and isMergeSuccess checks can
 * recognise results by identity as they pass through onExecuteCommand; those two must run before
 * the matching results arrive. A successful merge supplies the change sources kept in folderInfos,
 * and onDone packs the mails, total count and change sources into the final status.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.AppSettings;
import ru.pelraro.mailbox.cmd.database.ChangeSource;
import ru.pelraro.mailbox.cmd.database.ChangeSourceProvider;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;

public abstract class BaseLoadMailsCommand2<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>>
		extends AvatarChangeResult {

	private final LoadMailsParams<ID> params;
	private final RequestInitiator initiator;
	private BaseCommand<?, ?> mainCommand;
	/**
	 * Most recently prepared merge command; isMergeSuccess compares against it by reference, so
	 * only this chunk's successful result updates folderInfos.
	 */
	private MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> mergeChunk;
	private final List<T> loadedItems = new ArrayList<T>();
	private List<P> mails;
	/**
	 * Starts as an empty list so onDone can build a LoadResult even when no merge has succeeded.
	 */
	private List<ChangeSource<T>> folderInfos = Collections.emptyList();

	public BaseLoadMailsCommand2(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
		// The superclass receives true only for a BACKGROUND initiator, false for any other.
		super(context, params.getMailboxContext(), initiator.equals(RequestInitiator.BACKGROUND));
		this.initiator = initiator;
		this.params = params;
	}

	protected LoadMailsParams<ID> getParams2() {
		return params;
	}

	void setMails(Collection<P> mails) {
		// Copies the collection, so later changes to the caller's collection do not reach getMails
		// or the result.
		this.mails = new ArrayList<P>(mails);
	}

	/**
	 * Default yields no child commands; subclasses override it to fan out further loads for pinned
	 * items.
	 */
	protected List<? extends BaseCommand> createChildCommands(Collection<Long> pinnedItems, Collection<String> profiles) {
		return new ArrayList<>();
	}

	public List<P> getMails() {
		// Empty list until setMails has been called, so onDone never packs a null mail list.
		return mails == null ? Collections.<P>emptyList() : mails;
	}

	public List<T> getLoadedItems() {
		return loadedItems;
	}

	int getSyncLimit() {
		return AppSettings.getSyncLimit();
	}

	BaseCommand<?, ?> createMainCommand(LoadMailsParams<ID> params) {
		// Stored so later results can be matched to this exact request by identity.
		mainCommand = buildRequest(params, initiator);
		return mainCommand;
	}

	abstract BaseCommand<?, ?> buildRequest(LoadMailsParams<ID> params, RequestInitiator initiator);

	abstract boolean hasMoreMessages(List<T>items, P currentMail, int offset);

	MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> prepareMergeChunk(List<T> chunk, int offset) {
		mergeChunk = buildMergeChunk(chunk, offset);
		return mergeChunk;
	}

	abstract MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> buildMergeChunk(List<T> chunk, int offset);

	<V> boolean isMainSuccess(BaseCommand<?, V> command, V result) {
		// Identity comparison: a result from any other command, even one of the same class, is
		// never taken as the main request's.
		return command == mainCommand && CommandStatusHelper.statusOK(result);
	}

	<V> boolean isMainFailure(BaseCommand<?, V> command, V result) {
		return command == mainCommand && !CommandStatusHelper.statusOK(result);
	}

	<V> boolean isMainNotModified(BaseCommand<?, V> command, V result) {
		return command == mainCommand && (result instanceof CommandStatus.NOT_MODIFIED);
	}

    <V> boolean isMergeSuccess(BaseCommand<?, V> command, V result) {
        // A null result never counts as success; a non-null one is cast to
        // AsyncDbHandler.CommonResponse and must not be marked failed.
        return command == mergeChunk && result != null && !(((AsyncDbHandler.CommonResponse) result).isFailed());
    }

	abstract long getTotalCount();

	@Override
	@CheckForNull
	protected <V> V onExecuteCommand(BaseCommand<?, V> command) {
		V result = super.onExecuteCommand(command);
		// A null result or a failed database response records an ERROR result, then
		// removeAllCommands is called so the sequence does not go on after the failure.
		if (handleFailure(result)){
            removeAllCommands();
		}
		if(isMergeSuccess(command, result)) {
			// Each successful merge replaces folderInfos, so only the change sources of the last
			// successful chunk reach the result.
			ChangeSourceProvider<T> sourceProvider = (ChangeSourceProvider<T>) ((AsyncDbHandler.CommonResponse) result).getObj();
			folderInfos = sourceProvider.getChangeSources();
		}
		return result;
	}

	<V> boolean handleFailure(V result) {
		// A null result from any command counts as failure and becomes a plain ERROR without
		// details.
		if (result == null) {
			setResult(new CommandStatus.ERROR<>());
			return true;
		} else if (result instanceof AsyncDbHandler.CommonResponse && ((AsyncDbHandler.CommonResponse) result).isFailed()) {
			// The database error is carried into the ERROR status so callers can inspect it.
			CommandStatus.ERROR error = new CommandStatus.ERROR<>(((AsyncDbHandler.CommonResponse) result).getError());
			setResult(error);
			return true;
		} else {
			return false;
		}
	}

	void addLoadedItems(List<T> loadedItem) {
		loadedItems.addAll(loadedItem);
	}

	@Override
	protected void onDone() {
		super.onDone();
		// NOT_MODIFIED is tested first and keeps its status while gaining the loaded data; other
		// OK results become OK with the same payload; failure results stay as they were set.
		if (getResult() instanceof CommandStatus.NOT_MODIFIED) {
			setResult(new CommandStatus.NOT_MODIFIED<>(new LoadResult<>(getMails(), getTotalCount(), folderInfos)));
		} else if (CommandStatusHelper.statusOK(getResult())) {
			setResult(new CommandStatus.OK<>(new LoadResult<>(getMails(), getTotalCount(), folderInfos)));
		}
		if (isCancelled() && statusOK()) {
		}
	}

	protected abstract void onLoaded();

	/**
	 * Holds the result of one load: the items, the reported total count and the change sources.
	 * Equality and hash code cover all three fields.
	 */
	public static class LoadResult<T, P>{


		private final List<P> items = new ArrayList<>();
		private List<ChangeSource<T>> folderInfos;
		private long totalCount;

		/**
		 * The no-argument form starts with no items, zero total and an empty change-source list.
		 */
		LoadResult(){
            folderInfos = Collections.emptyList();
		}

        public LoadResult(Collection<P> containers, long totalCount, List<ChangeSource<T>> folderInfos) {
            this.folderInfos = folderInfos;
            addItems(containers);
            setTotalCount(totalCount);
        }

		/**
		 * Appends the other result's items to the current ones, while total count and change
		 * sources are overwritten by the other result's.
		 */
		void copyFrom(LoadResult<T, P> loadResult) {
			addItems(loadResult.getItems());
			setTotalCount(loadResult.getTotalCount());
            setFolderInfos(loadResult.getFolderInfos());
		}

		private void addItems(Collection<P> containers){
			items.addAll(containers);
		}

		private void setTotalCount(long totalCount){
			this.totalCount = totalCount;
		}

		public long getTotalCount(){
			return totalCount;
		}

		public List<P> getItems() {
			return items;
		}

        public List<ChangeSource<T>> getFolderInfos() {
            return folderInfos;
        }

        public void setFolderInfos(List<ChangeSource<T>> folderInfos) {
            this.folderInfos = folderInfos;
        }

        @Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			LoadResult that = (LoadResult) o;

			return totalCount == that.totalCount
					&& !(items != null ? !items.equals(that.items) : that.items != null)
							&& !(folderInfos != null ? !folderInfos.equals(that.folderInfos) : that.folderInfos != null);

		}

		@Override
		public int hashCode() {
			int result = items != null ? items.hashCode() : 0;
			result = 31 * result + (folderInfos != null ? folderInfos.hashCode() : 0);
			// Folds the 64-bit count into 32 bits by XOR of its high and low halves, as
			// Long.hashCode does.
			result = 31 * result + (int) (totalCount ^ (totalCount >>> 32));
			return result;
		}

		@Override
		public String toString() {
			return "ResultCheckNewHolder{" +
					"mContainersList=" + items +
					", mMergeLog=" + folderInfos +
					", mCount=" + totalCount +
					'}';
		}
	}
}
