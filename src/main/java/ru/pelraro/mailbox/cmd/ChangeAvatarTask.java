/*
 * Uploads a new avatar image. When the upload succeeds, it queues a cache clean for the profile's
 * login and the removal of the uploaded temporary file. onExecuteCommand reacts only to the
 * ChangeAvatarCommand; a failed upload whose ERROR carries a DetailErrorCode exposes it through
 * getErrorCode.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RemoveTempFileCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class ChangeAvatarTask extends AvatarChangeResult {

	/**
	 * Stays null unless the upload failed with a DetailErrorCode attached to its ERROR status.
	 */
	private ChangeAvatarCommand.DetailErrorCode errorCode;

	public ChangeAvatarTask(Context context, MailboxContext mailboxContext, final String filePath, ProgressObserver<ChangeAvatarCommand.UploadProgress> observer) {
		super(context, mailboxContext);
		addCommand(new ChangeAvatarCommand(context, new ChangeAvatarCommand.Params(mailboxContext, filePath), observer));
	}

	public ChangeAvatarCommand.DetailErrorCode getErrorCode() {
		return errorCode;
	}

	private void setErrorCode(ChangeAvatarCommand.DetailErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		T res = super.onExecuteCommand(command);
		if (command instanceof ChangeAvatarCommand) {
			if(res != null) {
				if (CommandStatusHelper.statusOK(res)) {
					// Both follow-ups are queued only after an OK upload, so they run after it;
					// the temporary file path is read back from the executed command's own params.
					addCommand(new AvatarCacheCleanCmd(mContext, new AvatarCacheCleanCmd.AvatarParams(getMailboxContext().getProfile().getLogin())));
					addCommand(new RemoveTempFileCommand(((ChangeAvatarCommand.Params)((ChangeAvatarCommand)command).getParams()).getFilePath()));
				} else {
					if (res instanceof CommandStatus.ERROR) {
						CommandStatus.ERROR errorStatuse = (CommandStatus.ERROR) res;
						if (errorStatuse.getData() instanceof ChangeAvatarCommand.DetailErrorCode) {
							setErrorCode((ChangeAvatarCommand.DetailErrorCode) errorStatuse.getData());
						}
					}
				}
			}
		}
		return res;
	}


}
