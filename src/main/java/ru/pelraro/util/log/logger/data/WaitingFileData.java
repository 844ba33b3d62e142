package ru.pelraro.util.log.logger.data;

/**
 * The data of the waiting file: uploads that failed before (see
 * {@link ru.pelraro.util.log.logger.WaitingFile}).
 */
public class WaitingFileData extends FileData {

    public WaitingFileData(String path) {
        super(path);
    }
}
