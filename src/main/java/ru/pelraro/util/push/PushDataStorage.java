/*
 * Keeps a login-to-mpop-cookie map in a private app file using Java serialization. Each public
 * call loads the whole map, changes or reads one entry, and writes the whole map back. All three
 * public methods are static synchronized, so they share the class lock and do not interleave
 * within the process. Read and write errors are only printed, never thrown, and an unreadable file
 * behaves like an absent one.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PushDataStorage")
public class PushDataStorage {
    public static final String PUSH_DATA_FILE = "not_sent_push_data";

    /**
     * An existing entry for the same login is overwritten, and the whole map is rewritten to disk
     * on every call.
     */
    public static synchronized final void add(Context context, String login, String mpopCookie) {
        HashMap<String, String> map = load(context);
        if (map == null) {
            map = new HashMap<String, String>();
        }

        map.put(login, mpopCookie);
        save(context, map);
    }


    /**
     * Returns null both when the login has no entry and when the file is missing or unreadable.
     */
    public static synchronized final String getMpopCookieForLogin(Context context, String login) {
        HashMap<String, String> map = load(context);
        if (map != null) {
            return map.get(login);
        }

        return null;
    }



    /**
     * Does nothing if the file cannot be loaded; otherwise it rewrites the file even when the
     * login had no entry.
     */
    public static synchronized final void remove(Context context, String login) {
        HashMap<String, String> map = load(context);
        if (map != null) {
            map.remove(login);
            save(context, map);
        }
    }


    @SuppressWarnings("unchecked")
    private static HashMap<String, String> load(Context context) {
        FileInputStream fis = null;
        HashMap<String, String> result = null;
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so loading
            // before any save just returns null.
            fis = context.openFileInput(PUSH_DATA_FILE);
            ObjectInputStream ois = new ObjectInputStream(fis);
            result = (HashMap<String, String>) ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static void save(Context context, HashMap<String, String> map) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces the file's previous contents; a failed write is only printed,
            // so callers cannot tell the data was not stored.
            fos = context.openFileOutput(PUSH_DATA_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
