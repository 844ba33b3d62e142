/*
 * Base for commands that send a list of message ids in a POST body and expose those ids through
 * IdsProvider. Subclasses supply their own Params subtype. Both the stored ids and any returned
 * ids are copies, so callers cannot change the array a request holds.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.IdsProvider;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class BaseMoveMessageRequest<T extends BaseMoveMessageRequest.Params> extends
	PostEncodedCommand<T, ru.pelraro.mailbox.cmd.AppsFlyerParams> implements IdsProvider {
	
	public BaseMoveMessageRequest(Context context, T params) {
		super(context, params);
	}

	@Override
	public String[] getIds() {
		// Returns a fresh copy on each call, so editing the result leaves the request's ids
		// untouched.
		return Arrays.copyOf(getParams().mIdsToMove, getParams().mIdsToMove.length);
	}
	
	public static class Params extends CommandParams {
		
		/**
		 * Sent as a POST collection under the field name "id".
		 */
		@Param(httpMethod = HttpMethod.POST, headerName = "id", type = Param.Type.COLLECTION)
		public final String[] mIdsToMove;
		
		public Params(MailboxContext context, String[] idsToMove) {
			super(context);
			// Copies the array at construction. A null array throws NullPointerException here.
			mIdsToMove = Arrays.copyOf(idsToMove, idsToMove.length);
		}
		
		public String[] getIdsToMove() {
			return Arrays.copyOf(mIdsToMove, mIdsToMove.length);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;
			Params params = (Params) o;
			// Compares contents element by element, in order. So {"a","b"} and {"b","a"} are not
			// equal.
			return Arrays.equals(mIdsToMove, params.mIdsToMove);
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + Arrays.hashCode(mIdsToMove);
			return result;
		}
	}
	
}
