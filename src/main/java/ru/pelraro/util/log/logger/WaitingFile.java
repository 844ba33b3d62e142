package ru.pelraro.util.log.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import ru.pelraro.util.log.logger.data.WaitingFileData;

/**
 * The file that collects the log data that could not be sent, to be sent again first on the next
 * pass. It holds at most the given number of characters: when a new part does not fit, the oldest
 * lines are dropped.
 */
public class WaitingFile {
    private final int mMaxSize;
    private final String mPath;

    public WaitingFile(int maxSize, String path) {
        mMaxSize = maxSize;
        mPath = path;
    }

    public synchronized void addDataPart(String part) throws IOException {
        if (part == null) {
            return;
        }
        File file = new File(mPath);
        String content = part;
        if (file.length() > 0) {
            content = new WaitingFileData(mPath).getData() + "\n" + part;
        }
        if (content.length() > mMaxSize) {
            // from the first whole line that fits
            int lineEnd = content.indexOf('\n', content.length() - mMaxSize - 1);
            content = content.substring(lineEnd < 0 ? content.length() - mMaxSize : lineEnd + 1);
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
