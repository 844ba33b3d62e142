/*
 * Keeps a one-to-many mapping in which each value belongs to at most one key. keyToValues and
 * valueToKey mirror each other, and every public method is synchronized on the instance. put and
 * remove drop a key once its set becomes empty.
 */
package ru.pelraro.filemanager.media;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OneToMany<T,")
public class OneToMany<T, T1> {

    private static final Log log = Log.getLog(OneToMany.class);
    private final Map<T, Set<T1>> keyToValues;
    private final Map<T1, T> valueToKey;
    
    public OneToMany() {
        super();
        keyToValues = new HashMap<T, Set<T1>>();
        valueToKey = new HashMap<T1, T>();
    }
    
    /**
     * Putting a value again moves it. For example, put(A,x) then put(B,x) removes x from A, drops
     * A because its set is empty, and leaves B→{x} and x→B.
     */
    public synchronized void put(T key, T1 value) {
        log.d("put, key = " + key + ", value = " + value);
        Set<T1> values;
        
        // A value belongs to one key only, so detach it from its previous key
        T oldKey = valueToKey.get(value);
        if(oldKey != null) {
            values = keyToValues.get(oldKey);
            values.remove(value);
            if(values.size() == 0) {
                log.d("put, remove mainKey = " + oldKey);
                keyToValues.remove(oldKey);
            }
            
        }
        
        values = keyToValues.get(key);
        if(values != null) {
            values.add(value);
        } else {
            values = new HashSet<T1>(1);
            values.add(value);
            keyToValues.put(key, values);
        }
        
        valueToKey.put(value, key);
    }
    
    /**
     * Returns the stored set itself, not a copy, or null for an unknown key.
     */
    public synchronized Set<T1> getValues(T key) {
        return keyToValues.get(key);
    }
    
    /**
     * Clears the reverse entry of each value before dropping the key, so both maps stay in step.
     */
    public synchronized void removeKey(T key) {
        log.d("remove, key = " + key);
        Set<T1> values = keyToValues.get(key);
        if(values != null) {
            for (T1 value : values) {
                valueToKey.remove(value);
            }
        }
        keyToValues.remove(key);
    }
    
    public synchronized void remove(T key, T1 value) {
        log.d("remove, key = " + key + ", value = " + value);
        Set<T1> values = keyToValues.get(key);
        if(values != null) {
            values.remove(value);
            if(values.isEmpty()) {
                keyToValues.remove(key);
            }
        }
        valueToKey.remove(value);
    }
    
    public synchronized void clear() {
        keyToValues.clear();
        valueToKey.clear();
    }
}
