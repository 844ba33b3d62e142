/*
 * Moves mail threads to a folder through a thread-move API endpoint. Params adds the destination
 * folder id on top of the thread representations held by the base parameters. It also includes
 * that id in equality, hashing and the string form, so two requests that differ only by folder are
 * told apart.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath(path = {"api", "v1", "m", "threads", "move"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logTag = "MoveThreadCommand", logLevel = Level.D)
public class MoveThreadCommand extends BaseThreadCommand<MoveThreadCommand.Params> {

	public MoveThreadCommand(Context context, Params params) {
		super(context, params);
	}

	public static class Params extends ThreadPostBaseParams {

		/**
		 * Sent as the POST field "folder"; it is final and set once in the constructor.
		 */
		@Param(method = HttpMethod.POST, key = "folder")
		private final long mFolderId;
		
		public Params(MailboxContext context, long folder, Collection<MailThreadRepresentation> threadRepresentations) {
			super(context, threadRepresentations);
			mFolderId = folder;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			if (!super.equals(o)) {
				return false;
			}

			Params params = (Params) o;
			if (mFolderId != params.mFolderId) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			// XORs the high and low 32 bits before the cast, so ids above the int range still
			// affect the hash.
			result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
			return result;
		}

		@Override
		public String toString() {
			return super.toString() + ", dstFolderId:" + mFolderId;
		}
	}
}
