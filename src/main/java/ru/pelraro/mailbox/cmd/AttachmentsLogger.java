/*
 * Turns a finished attachment download command into a set of error reasons and sends one analytics
 * event for each reason. The constructor copies the message id, sender, login, application context
 * and attachment from the command, then classifies the outcome at once. logErrors later builds
 * every event from the same context values: prefetch state, cache share, folder, content type,
 * size, and request and download counts. Two of those values come from database queries whose
 * SQLException is let through unchecked by rethrow.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Keep;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachStatus;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

public class AttachmentsLogger {

	/**
	 * Each constant carries the text sent as the event's "reason" value.
	 */
	public enum ErrorType{
		CANCEL("manual_cancel"),
		NETWORK_ERROR("network_error"),
		DUPLICATE_DOWNLOAD("duplicate_download"),
		DELETE_WHILE_LOADING("delete_while_downloading");

		String mMsg;
		ErrorType(String msg) {
			mMsg = msg;
		}

		String getMsg() {
			return mMsg;
		}
	}

	private String msgId;
	private String from;
	private String login;
	private Context context;
	/**
	 * An EnumSet holds each reason at most once and iterates in declaration order, so events go
	 * out in that order.
	 */
	private EnumSet<ErrorType> errorTypes = EnumSet.noneOf(ErrorType.class);
	private AttachStatus attachStatus;
	private AttachRequestCommand command;
	private AttachInformation attach;

	public AttachmentsLogger(AttachRequestCommand command, AttachStatus attachStatus) {
		this.command = command;
		this.attach = command.getParams().getAttach();
		this.msgId = command.getParams().getMsgId();
		this.from = command.getParams().getFrom();
		this.login = command.getMailboxContext().getProfile().getLogin();
		this.context = command.getContext().getApplicationContext();
		this.attachStatus = attachStatus;
		// Classification runs here, so the reasons reflect the command's state at construction
		// time, not at the later logErrors call.
		collectErrors();
	}

	/**
	 * DUPLICATE_DOWNLOAD is checked on its own and can join one of the other three. Those three
	 * are exclusive, and a cancel outranks a timeout or an OK status. Example: timesDownloaded 2,
	 * isDownloaded true and a timeout status give {DUPLICATE_DOWNLOAD, NETWORK_ERROR}.
	 */
	private void collectErrors() {
		Object status = command.getResult();
		if(attachStatus.getTimesDownloaded() >0 && command.isDownloaded()) {
			errorTypes.add(ErrorType.DUPLICATE_DOWNLOAD);
		}
		if(command.isCancelled()) {
			errorTypes.add(ErrorType.CANCEL);
		} else if(status instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT){
			errorTypes.add(ErrorType.NETWORK_ERROR);
		} else if (CommandStatusHelper.statusOK(status)) {
			// The unchecked cast assumes an OK status from this command carries an
			// AttachLoadResult.
			CommandStatus.OK<AttachCommandResult.AttachLoadResult> statusOK = (CommandStatus.OK<AttachCommandResult.AttachLoadResult>) status;
			if(!statusOK.getData().getFile().exists()) {
				errorTypes.add(ErrorType.DELETE_WHILE_LOADING);
			}
		}
	}

	/**
	 * An empty set sends nothing. Each reason rebuilds all parameters, so the database queries run
	 * once per event.
	 */
	public void logErrors() {
		for (ErrorType errorType : errorTypes) {
			sendErrorAnalytics(errorType);
		}
	}

	@Analytics
	private void sendErrorAnalytics(ErrorType errorType) {
		try {
			Context context = getContext();
			Map<String, String> extraParams = new LinkedHashMap<String, String>();
			extraParams.put("all_attaches_exists", String.valueOf(isAllAttachesPrefetched()));
			extraParams.put("cache_ratio", String.valueOf(getCacheTotalRatio()));
			extraParams.put("folder_id", String.valueOf(getAttachFolderId()));
			extraParams.put("attach_ext", String.valueOf(getAttachExtension()));
			extraParams.put("attach_size", String.valueOf(getAttachSizeMb()));
			extraParams.put("times_requested", String.valueOf(getTimesRequested()));
			extraParams.put("times_downloaded", String.valueOf(getTimesDownloaded()));
			extraParams.put("reason", String.valueOf(errorType.getMsg()));
			// A NullContextWrapper only suppresses sending; the parameters, and their queries, are
			// still computed above.
			if (!(context instanceof NullContextWrapper)) {
				AnalyticsHolder.getLogger(context).logEvent("Attach_Download_v3_Error", extraParams);
			}
		} catch (Throwable throwable) {
			// A checked SQLException from the queries escapes to the caller of logErrors without
			// being declared.
			throw rethrow(throwable);
		}
	}

	@Keep
	private int getTimesRequested() {
		return attachStatus.getTimesRequested();
	}

	@Keep
	private int getTimesDownloaded() {
		return attachStatus.getTimesDownloaded();
	}

	@Keep
	private String isAllAttachesPrefetched() throws SQLException {
		MailMessageContent messageContent = (MailMessageContent) MailContentProvider.getMailsContentDao(context).queryBuilder()
				.where().eq("_id", msgId).and().eq("account", login).queryForFirst();
		if(messageContent == null) {
			return "no message content";
		} else if (!AttachmentHelper.isExternalStorageAvailable(getContext())) {
			return "no ext storage";
		} else {
			int attaches = messageContent.getAttachCount();
			int downloadedAttaches = countPrefetchedAttaches();
			return downloadedAttaches == 0 ? "empty cache" : attaches == downloadedAttaches ? "true"
					: attaches > downloadedAttaches ? "more in db" : "less in db";
		}
	}

	@Keep
	private String getAttachSizeMb() {
		// Integer division truncates, so 1.9 MB reports "1" and 500 KB reports "<1".
		long fileSizeInMb = attach.getFileSizeInBytes() / (1024 * 1024);
		return fileSizeInMb < 1 ? "<1" : String.valueOf(fileSizeInMb);
	}

	@Keep
	private Long getAttachFolderId() throws SQLException {
		MailMessage message = (MailMessage) MailContentProvider.getMailsDao(context).queryBuilder()
				.where().eq("_id", msgId).and().eq("account", login).queryForFirst();
		// A missing message row reports folder 0.
		return message != null ? message.getFolderId() : 0L;
	}

	@Keep
	private String getAttachExtension() {
		return attach.getContentType();
	}

	@Keep
	private String getCacheTotalRatio() {
		String res;
		// A zero total size takes the else branch, which keeps the division from running on zero.
		// Otherwise the percentage is truncated: 512 MB of cache on 16384 MB of storage gives "3".
		long externalMemorySize = AttachmentHelper.getTotalExternalSize(context);
		if(externalMemorySize != 0) {
			long cacheSize = AttachmentHelper.getCacheFolderTotalSize(context);
			res = (cacheSize == 0 ? "empty cache" : String.valueOf((long)(cacheSize*100D/externalMemorySize)));
		} else {
			res =  "no_external_storage";
		}

		return res;
	}
	@Keep
	private Context getContext() {
		return context;
	}

	private int countPrefetchedAttaches() {
		// A null directory counts 0.
		String prefetchAttachDir = AttachmentHelper.getPrefetchAttachDir(context, login, from, msgId);
		int count = 0;
		if(prefetchAttachDir != null) {
			// the file that was just downloaded is not counted as prefetched
			boolean isDownloaded = command.isDownloaded() && CommandStatusHelper.statusOK(command.getResult());
			count = AttachmentHelper.getFileNamesInFolder(prefetchAttachDir).size() - (isDownloaded ? 1 : 0);
		}
		return count;
	}

	// throws checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic erasure removes the cast to T at runtime, so any Throwable is thrown unchanged;
		// the RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}

}
