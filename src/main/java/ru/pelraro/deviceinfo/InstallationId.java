/*
 * Supplies a random per-installation UUID that is kept in the file "INSTALLATION" in the app's
 * files directory. The first call creates the file if it is absent, reads it back and caches the
 * text in a static field, so later calls skip disk access. The method is synchronized, so
 * concurrent first calls cannot both write a new id. Any I/O failure is rethrown as a
 * RuntimeException.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.UUID;

public class InstallationId {

    private static String cachedId = null;

    public synchronized static String getInstallationId(final Context context) {
        if (cachedId == null) {
            final File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    writeNewIdFile(installation);
                }
                // The id is always read back from disk, even right after it is written, so the
                // returned value is exactly what was stored.
                cachedId = readIdFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

  private static String readIdFile(final File file) throws IOException {
    final RandomAccessFile f = new RandomAccessFile(file, "r");
    // The whole file is read, sized by its length cast to int.
    final byte[] bytes = new byte[(int) f.length()];
    f.readFully(bytes);
    f.close();
    return new String(bytes, Charset.defaultCharset());
  }

  private static void writeNewIdFile(final File file) throws IOException {
        final FileOutputStream out = new FileOutputStream(file);
        // A random UUID in its 36-character text form is written in the default charset, the same
        // charset readIdFile decodes with.
        final String id = UUID.randomUUID().toString();
    out.write(id.getBytes(Charset.defaultCharset()));
        out.close();
    }
}
