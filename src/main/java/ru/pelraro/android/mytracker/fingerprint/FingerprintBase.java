/*
 * Keeps a synchronized string map that subclasses fill through putParam and removeParam; copyInto
 * then merges it into a caller's map, overwriting any keys they share.
 */
package ru.pelraro.android.mytracker.fingerprint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class FingerprintBase {

    private Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

    protected Map<String, String> getParams() {
        return params;
    }

    public void copyInto(Map<String,String> map) {
        map.putAll(params);
    }

    /**
     * Returns whether the key was present, so putParam with a null value reports false when there
     * was nothing to remove.
     */
    protected boolean removeParam(String key) {
        if(params.containsKey(key)) {
            params.remove(key);
            return true;
        }
        return false;
    }


    // A null value removes the key; an empty or null key is rejected
    protected boolean putParam(String key, String value) {
        if(key == null || key.equals("")) {
            return false;
        }
        if(value == null) {
            return removeParam(key);
        }
        params.put(key, value);
        return true;
    }

    /**
     * Subclasses call this at the start of each collection, so keys from an earlier run do not
     * linger.
     */
    protected void clearParams() {
        params.clear();
    }

}
