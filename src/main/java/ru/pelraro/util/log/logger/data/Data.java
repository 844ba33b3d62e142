package ru.pelraro.util.log.logger.data;

import java.io.IOException;

/**
 * The body of one log upload.
 */
public interface Data {

    /**
     * @return the text to send.
     */
    String getData() throws IOException;
}
