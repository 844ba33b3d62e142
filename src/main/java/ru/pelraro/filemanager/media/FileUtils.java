/*
 * Finds storage roots and turns them into DCIM directory paths, and also joins paths and formats
 * readable sizes. getExternalStorages combines the primary external storage with entries from the
 * SECONDARY_STORAGE environment variable. getStorageDirs maps each of those roots to its DCIM
 * subdirectory.
 */
package ru.pelraro.filemanager.media;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FileUtils", logLevel = Level.V)
public class FileUtils {
    
    private static final Log log = Log.getLog(FileUtils.class);
    
    public static Map<String, File> getExternalStorages() {
        Map<String, File> storages = new HashMap<String, File>(10);
        
        storages.put("sdCard", Environment.getExternalStorageDirectory());
        
        String secondaryStorages = System.getenv("SECONDARY_STORAGE");
        
        if (!TextUtils.isEmpty(secondaryStorages)) {
            String[] dirs = secondaryStorages.split(":");
            for (int i = 0; i < dirs.length; i++)
            {
                String dir = dirs[i];
                // Keys become externalSdCard, externalSdCard_1, externalSdCard_2 and so on. For
                // example, "/mnt/a:/mnt/b" yields externalSdCard=/mnt/a and
                // externalSdCard_1=/mnt/b.
                storages.put("externalSdCard" + String.format(i == 0 ? "" : "_%d", i), new File(dir));
            }
        }
        
        return storages;
    }
    
    public static String[] getStorageDirs() {
        Map<String, File> storages = getExternalStorages();

        File sdCardFile = Environment.getExternalStorageDirectory();
        int dirCount = 0;
        if (storages.size() > 0) {
            dirCount += storages.size();
        }
        
        if (sdCardFile != null) {
            dirCount++;
            sdCardFile = new File(sdCardFile, Environment.DIRECTORY_DCIM);
        }

        // There is one slot per map entry plus one for the primary storage. The primary DCIM path
        // therefore can appear twice: once from its "sdCard" entry and once in the last slot.
        String[] dirs = dirCount > 0 ? new String[dirCount] : null;
        int i = 0;
        if (storages.size() > 0) {

            // HashMap iteration order is unspecified, so only the last slot has a fixed meaning.
            for (File file : storages.values()) {
                String dir = joinPath(file.getAbsolutePath(), Environment.DIRECTORY_DCIM);
                dirs[i] = dir;
                i++;
            }
        }
        
        // The last slot holds the primary storage's DCIM directory
        if(sdCardFile != null) {
            dirs[dirs.length - 1] = sdCardFile.getAbsolutePath();
        }
        return dirs;
    }
    
    /**
     * Joins the two parts with exactly one slash: "/sd" + "DCIM" and "/sd/" + "/DCIM" both give
     * "/sd/DCIM". Returns null if either part is null; s1 must be non-empty because its last
     * character is read.
     */
    public static String joinPath(String s1, String s2) {
        StringBuilder builder = new StringBuilder();
        if (s1 != null && s2 != null) {
            builder.append(s1);
            String s1StartWith = s1.substring(s1.length() - 1);
            if (!s1StartWith.equals("/")) {
                builder.append("/");
            }
            builder.append(s2.startsWith("/") ? s2.substring(1) : s2);
            return builder.toString();
        }
        return null;
    }
    
    public static String formatSize(long size) {
        // Sizes above 5 MiB print in megabytes, others in kilobytes, rounded to two decimals. For
        // example, 6,291,456 gives "6.0 MB", 1536 gives "1.5 KB", and exactly 5 MiB gives "5120.0
        // KB".
        return size > 5L * 1024L * 1024L ? String.valueOf(Math.round(((double) size)  / (1024 * 1024) * 100 ) / 100.0) + " MB" 
                                         : String.valueOf( Math.round(((double) size) / 1024 * 100) / 100.0 ) + " KB";
    }
}
