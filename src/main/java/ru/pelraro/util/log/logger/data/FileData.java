package ru.pelraro.util.log.logger.data;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Upload data read whole from a file.
 */
abstract class FileData implements Data {
    private final String mPath;

    FileData(String path) {
        mPath = path;
    }

    @Override
    public String getData() throws IOException {
        InputStream in = new FileInputStream(mPath);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
