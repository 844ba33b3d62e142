/*
 * Streams an attachment from an InputStream into its prefetch file, which is found lazily from the
 * profile login, message id, sender and attachment. After each chunk it reports the running byte
 * total to progress observers. A failed receive closes the stream and deletes the partial file.
 * cancel sets a flag that stops the copy loop, closes the stream and deletes the file. Access to
 * the output stream goes through the object's monitor, and observers live in a copy-on-write list
 * so they can change during notification.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FileReceiver")
public class FileReceiver implements ProgressObservable {

	private final List<ProgressObserver<AttachCommandResult.AttachItem>> observers = new CopyOnWriteArrayList<ProgressObserver<AttachCommandResult.AttachItem>>();

	private final AttachCommandResult.AttachLoadParams params;
	private final MailboxContext mailboxContext;
	private final Context context;
	private File file;
	private FileOutputStream outputStream;
	private boolean cancelled;
	private boolean written;

	public FileReceiver(Context context, MailboxContext mailboxContext, AttachCommandResult.AttachLoadParams params) {
		this.params = params;
		this.context = context;
		this.mailboxContext = mailboxContext;
	}

	private void closeStream() {
		synchronized (this) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				outputStream = null;
			}
		}
	}

	private File resolveFile() {
		return AttachmentHelper.getAttachPrefetchedFile(context, mailboxContext.getProfile().getLogin(), params.getMsgId(),
				params.getFrom(), params.getAttach());
	}

	public void receive(InputStream input) throws IOException {
		if (file == null) {
			// The lookup may yield null, in which case receive writes nothing and returns
			// normally.
			file = resolveFile();
		}
		if (file != null) {
			boolean success = false;
			try {
				synchronized (this) {
					outputStream = new FileOutputStream(file);
				}
				copyStream(input);
				success = true;
			} finally {
				closeStream();
				if (!success) {
					if (!file.delete()) {
					}
				}
			}
		}
	}

	public boolean hasPrefetchedFile() {
		if (file == null) {
			file = resolveFile();
		}
		// A zero-length file counts as not prefetched.
		return (file.exists() && file.length() > 0);
	}

	public boolean isWritten() {
		synchronized (this) {
			return written;
		}
	}

	private void copyStream(final InputStream input) throws IOException {
		byte buffer[] = new byte[16 * 1024];
		int bytesRead;
		int total = 0;
		do {
			bytesRead = input.read(buffer, 0, buffer.length);
			if (bytesRead >= 0) {
				// total is the running byte count; for example, chunks of 16384 and 500 bytes
				// report 16384 and then 16884.
				total += bytesRead;
				writeChunk(bytesRead, total, buffer);
			}
		} while (!cancelled && bytesRead > 0);
	}

	private void writeChunk(int bytesRead, int total, byte[] buffer)
	{
		try {
			synchronized (this) {
				outputStream.write(buffer, 0, bytesRead);
			}
			notifyProgress(new AttachCommandResult.AttachItem(total));
			written = true;
		} catch (IOException e) {
			e.printStackTrace();
			written = false;
		}
	}

	public void cancel() {
		synchronized (this) {
			cancelled = true;
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (file != null) {
				if (!file.delete()) {
				}
			}
		}
	}

	public File getFile() {
		return file;
	}

	@Override
	public void addObserver(ProgressObserver observer) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(ProgressObserver observer) {
		observers.remove(observer);
	}

	@Override
	public List<ProgressObserver<AttachCommandResult.AttachItem>> getObservers() {
		return observers;
	}

	@Override
	public void notifyObservers(Object status) {
		notifyProgress((AttachCommandResult.AttachItem) status);
	}

	public void notifyProgress(AttachCommandResult.AttachItem status) {
		for (ProgressObserver<AttachCommandResult.AttachItem> observer : observers) {
			if (observer != null) {
				observer.updateProgress(status);
			}
		}
	}
}
