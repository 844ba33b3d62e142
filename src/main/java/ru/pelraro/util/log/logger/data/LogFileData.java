package ru.pelraro.util.log.logger.data;

/**
 * The events of one rotated log file.
 */
public class LogFileData extends FileData {

    public LogFileData(String path) {
        super(path);
    }
}
