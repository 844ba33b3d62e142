/*
 * Runs on the IntentService worker thread and handles two intent actions: one points FileLogger at
 * a new log directory, and the other uploads log files to a base URL. For an upload, a non-empty
 * waiting file in the log directory is queued alone; otherwise every eligible log file becomes a
 * command. Commands come from a replaceable command factory and data factory and sit in the
 * mCommands queue, which executeNextCommand drains in order until one fails. A failed log upload
 * appends its result text to the waiting file, so the next upload sends that file first and
 * deletes it on success. A toast then reports the overall result.
 */
package ru.pelraro.util.log.logger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.log.logger.commands.CommandCompleteListener;
import ru.pelraro.util.log.logger.commands.DefaultSendStatisticsCommandsFactory;
import ru.pelraro.util.log.logger.commands.SendStatisticsCommand;
import ru.pelraro.util.log.logger.commands.SendStatisticsCommandsFactory;
import ru.pelraro.util.log.logger.data.Data;
import ru.pelraro.util.log.logger.data.LogFileData;
import ru.pelraro.util.log.logger.data.WaitingFileData;
import ru.pelraro.util.log.logger.utils.Constants;

/**
 * Сервис отправки файловых журналов.
 * Для коректной работы сервиса требуется его регистрация в AndroidManifest приложения.
 */
@LogConfig(logLevel = Level.D, logTag = "SendLogsService")
public class SendLogsService extends IntentService {

    /**
     * Таг сообщения с адресом отправки логов.
     */
    public static final String BASE_URL_EXTRA = "base_url";

    /**
     * Action отправки файлов журнала.
     */
    public static final String ACTION_SEND_LOGS = "ru.pelraro.util.log.ACTION_SEND_LOGS";

    /**
     * Intent extra with the log directory path, read by both actions; file paths are built as this
     * value plus "/" plus the file name.
     */
    public static final String LOGS_DIR_EXTRA = "logs_dir_extra";

    /**
     * Extra with the fallback directory passed to FileLogger.setDirectory together with
     * LOGS_DIR_EXTRA; only ACTION_SET_DIRECTORY reads it.
     */
    public static final String LOGS_DEFAULT_DIR_EXTRA = "logs_default_dir_extra";

    /**
     * Extra holding a serializable LogDeviceInfo; an upload intent without it sends nothing.
     */
    public static final String DEVICE_INFO_EXTRA = "device_info_extra";

    /**
     * Extra with the toast text for a fully successful upload; when it is absent, no toast appears
     * on success.
     */
    public static final String SEND_OK_MESSAGE_EXTRA = "send_ok_message_extra";

    /**
     * Extra with the toast text for an upload whose chain of commands stopped on a failure; when
     * it is absent, no toast appears on failure.
     */
    public static final String SEND_FAIL_MESSAGE_EXTRA = "send_fail_message_extra";

    /**
     * Action that only changes FileLogger's directories and sends nothing.
     */
    public static final String ACTION_SET_DIRECTORY = "ru.pelraro.util.log.ACTION_SET_DIRECTORY";

    private static final Log LOG = Log.getLog(SendLogsService.class);
    private final IBinder mBinder = new LocalBinder();
    /**
     * Pending commands, kept across intents; executeNextCommand removes them from the head, and
     * commands left after a failure stay queued for a later upload.
     */
    private Queue<SendStatisticsCommand> mCommands = new LinkedList<SendStatisticsCommand>();
    /**
     * Builds each SendStatisticsCommand; when it is null, createRequest queues nothing.
     */
    private SendStatisticsCommandsFactory mCommandsFactory;
    private DataFactory mDataFactory;
    /**
     * Toast texts taken from the latest upload intent; a null text suppresses that toast.
     */
    private String mSendOkMessage;
    private String mSendFailMessage;

    public SendLogsService() {
        super("SendLogsService");
    }

    public SendLogsService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The defaults installed here replace anything passed to the setters earlier, so
        // replacements only take effect after creation, for example through LocalBinder.
        mCommandsFactory = new DefaultSendStatisticsCommandsFactory();
        mDataFactory = new FilesDataFactory();
    }

    public void setCommandsFactory(SendStatisticsCommandsFactory commandsFactory) {
        mCommandsFactory = commandsFactory;
    }

    public void setDataFactory(DataFactory dataFactory) {
        mDataFactory = dataFactory;
    }

    /**
     * IntentService delivers queued intents here one at a time on its worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        sendLogs(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets a client in the same package that binds to the service reach the service instance, for
     * example to swap factories or call sendLogs directly.
     */
    public class LocalBinder extends Binder {
        SendLogsService getService() {
            // Return this instance of SendLogsService so clients can call public methods
            return SendLogsService.this;
        }
    }

    /**
     * Отправка файлов с логом или смена каталога логов.
     *
     * @param intent для получения параметров отправки
     */
    public void sendLogs(Intent intent) {
        // A null intent, or one with any other action, does nothing.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_SEND_LOGS.equals(action)) {
            final String baseUrl = intent.getStringExtra(BASE_URL_EXTRA);
            final String dir = intent.getStringExtra(LOGS_DIR_EXTRA);
            final LogDeviceInfo logDeviceInfo = ((LogDeviceInfo)intent.getSerializableExtra(DEVICE_INFO_EXTRA));
            mSendOkMessage = intent.getStringExtra(SEND_OK_MESSAGE_EXTRA);
            mSendFailMessage = intent.getStringExtra(SEND_FAIL_MESSAGE_EXTRA);
            // Both a non-empty base URL and device info are required; otherwise the toast texts
            // are still stored, but nothing is sent and no toast is shown.
            if (!TextUtils.isEmpty(baseUrl) && logDeviceInfo != null) {
                // The value returned by updateFileHandler serves as the cutoff time: only files
                // last modified no later than it are queued.
                sendFileLogs(baseUrl, logDeviceInfo, FileLogger.instance().updateFileHandler(), dir);
            }
        } else if (ACTION_SET_DIRECTORY.equals(action)) {
            final String dir = intent.getStringExtra(LOGS_DIR_EXTRA);
            final String defaultDir = intent.getStringExtra(LOGS_DEFAULT_DIR_EXTRA);
            FileLogger.instance().setDirectory(dir, defaultDir);
        }
    }

    /**
     * A non-empty waiting file takes the whole pass, so log files are not scanned until a later
     * upload. The toast reflects the chained result, and an empty queue counts as success.
     */
    private void sendFileLogs(String baseUrl, DeviceInfoAppender logDeviceInfo, long lastModified, String dir) {
        if (!createSendWaitingFileCommand(logDeviceInfo, baseUrl, dir)) {
            final List<String> logFiles = getLogFiles(dir);
            createCommands(logDeviceInfo, lastModified, logFiles, baseUrl, dir);
        }
        final boolean isOk = executeNextCommand();
        showResultToast(isOk);
    }

    /**
     * Runs queued commands from the head, recursing while the previous one succeeded. Example:
     * with commands A, B, C where B fails, A and B run, the result is false and C stays queued.
     * With an empty queue the result is true.
     */
    private boolean executeNextCommand() {
        boolean result = true;

        final SendStatisticsCommand sendStatisticsCommand = mCommands.poll();
        if (sendStatisticsCommand != null) {
            sendStatisticsCommand.executeCommand();
            sendStatisticsCommand.onComplete();

            result = sendStatisticsCommand.isOkResult();
            if (!mCommands.isEmpty() && result) {
                result = executeNextCommand();
            }
        }

        return result;
    }

    private void showResultToast(final boolean isOk) {
        String toastMessage = isOk? mSendOkMessage: mSendFailMessage;
        if(toastMessage != null) {
            final String finalToastMessage = toastMessage;
            // Posted to the main thread's looper so the toast is shown from the UI thread instead
            // of the worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final Context context = getApplicationContext();
                    Toast.makeText(context, finalToastMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Queues one command per listed file that is readable, writable and last modified at or before
     * the cutoff. Example: with a cutoff of 1000, files changed at 900 and 1000 are queued and one
     * changed at 1100 is skipped. The listener of every command writes failures to the waiting
     * file in dir.
     */
    private void createCommands(DeviceInfoAppender logDeviceInfo, long lastModified, List<String> logFiles, String baseUrl, String dir) {
        for (String fileName : logFiles) {
            final String filePath = getFilePath(fileName, dir);
            final File file = new File(filePath);
            if (file.canRead() && file.canWrite() && file.lastModified() <= lastModified) {
                LOG.d("create request for logFile = " + filePath);
                createRequest(mDataFactory.getLogFileData(filePath), logDeviceInfo,
                        new SendLogCompleteListener(getWaitingFilePath(dir)), baseUrl);
            }
        }
    }

    /**
     * The waiting file sits directly in the log directory; FileNameFilter keeps it out of the log
     * file list.
     */
    private String getWaitingFilePath(String dir) {
        return dir+"/"+Constants.WAITING_FILE_NAME;
    }

    /**
     * An empty or absent file has length 0, so it queues nothing and the method returns false.
     * Otherwise the waiting file is queued with a listener that deletes it on success, and the
     * method returns true.
     */
    private boolean createSendWaitingFileCommand(DeviceInfoAppender logDeviceInfo, String baseUrl, String dir) {
        boolean needStartCommand = false;
        final File waitingFile = new File(getWaitingFilePath(dir));
        if (waitingFile.length() > 0) {
            final Data data = mDataFactory.getWaitingFileData(getWaitingFilePath(dir));
            createRequest(data, logDeviceInfo, new SendWaitingFileCompleteListener(getWaitingFilePath(dir)), baseUrl);
            needStartCommand = true;
        }
        return needStartCommand;
    }

    private void createRequest(Data data, DeviceInfoAppender logDeviceInfo, CommandCompleteListener completeListener,
                               String baseUrl) {
        if (mCommandsFactory != null) {
            // Device info is appended to the base URL as query parameters, and the resulting
            // string is the URL the command uses.
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
            logDeviceInfo.appendDeviceInfoQueryParameters(builder);

            final String urlString = builder.toString();
            final SendStatisticsCommand sendStatisticsCommand = mCommandsFactory.createCommand(data,
                    urlString, completeListener);
            mCommands.add(sendStatisticsCommand);
        }
    }

    /**
     * Package-visible; joins dir and fileName with "/".
     */
    String getFilePath(final String fileName, String dir) {
        StringBuilder builder = new StringBuilder();
        builder.append(dir).append("/").append(fileName);
        return builder.toString();
    }

    /**
     * Lists dir through FileNameFilter and sorts the names with DirectoryFlleNamesComparator; the
     * list is backed by the array, so it can be sorted but not resized.
     */
    private List<String> getLogFiles(String dir) {
        final File logDir = new File(dir);
        final String[] list = logDir.list(new FileNameFilter());
        final List<String> fileNames = Arrays.asList(list);
        Collections.sort(fileNames, new DirectoryFlleNamesComparator());
        return fileNames;
    }

    /**
     * Device info carried as a serializable intent extra; subclasses supply the query parameters.
     */
    public abstract static class LogDeviceInfo implements Serializable, DeviceInfoAppender {
    }

    /**
     * Orders names by the integer after the last dot, largest first, because the arguments are
     * read swapped. Example: "x.1", "x.3", "x.2" sort to "x.3", "x.2", "x.1". A name with no dot
     * is parsed whole, and a non-numeric suffix throws NumberFormatException.
     */
    private static class DirectoryFlleNamesComparator implements Serializable, Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            final Integer lhsValue = getSuffix(rhs);
            final Integer rhsValue = getSuffix(lhs);

            return lhsValue.compareTo(rhsValue);
        }

        private int getSuffix(String s) {
            final int i = s.lastIndexOf(".");
            return Integer.parseInt(s.substring(i + 1, s.length()));
        }
    }

    /**
     * Drops the waiting file and any name containing ".lck" or "_tmp"; matching is by substring,
     * so these parts anywhere in a name exclude it.
     */
    public static class FileNameFilter implements java.io.FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return !(filename.contains(Constants.WAITING_FILE_NAME) || filename.contains(".lck") ||
                    filename.contains("_tmp"));
        }
    }

    /**
     * Deletes the waiting file once it has been sent; on failure the file stays for the next
     * upload.
     */
    private static class SendWaitingFileCompleteListener extends CommandCompleteListener {
        private final String mFilePath;

        public SendWaitingFileCompleteListener(String filePath) {
            mFilePath = filePath;
        }

        @Override
        protected void onCommandSuccess() {
            new File(mFilePath).delete();
        }

        @Override
        protected void onCommandFail(SendStatisticsCommand.Result result) {

        }
    }

    /**
     * On failure, appends the result text to the waiting file at the given path, so the next
     * upload sends it before any log file; an IOException is printed and not rethrown.
     */
    private static class SendLogCompleteListener extends CommandCompleteListener {
        private final String mWaitingFilePath;

        public SendLogCompleteListener(String waitingFilePath) {
            mWaitingFilePath = waitingFilePath;
        }

        @Override
        protected void onCommandSuccess() {
            // do nothing
        }

        @Override
        protected void onCommandFail(SendStatisticsCommand.Result result) {
            try {
                final WaitingFile waitingFile = new WaitingFile(100000, mWaitingFilePath);
                waitingFile.addDataPart(result.getString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds device fields to the upload URL; createRequest calls it once for every command it
     * builds.
     */
    public static interface DeviceInfoAppender {
        void appendDeviceInfoQueryParameters(Uri.Builder builder);
    }

    /**
     * Wraps a path as upload Data, with separate kinds for log files and for the waiting file.
     */
    public static interface DataFactory {
        Data getLogFileData(String logPath);
        Data getWaitingFileData(String logPath);
    }

    public static class FilesDataFactory implements DataFactory {
        public Data getLogFileData(String logPath) {
            return new LogFileData(logPath);
        }

        public Data getWaitingFileData(String logPath) {
            return new WaitingFileData(logPath);
        }
    }
}
