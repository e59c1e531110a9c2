package com.ca.apm.agent.extension.mule4.common.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data that one tracer leaves for another, by key. A null key finds nothing.
 */
public class CrossTracerDataStore {

    /**
     * One map for the whole process, shared across threads. Entries stay until removed.
     */
    private static final Map<String, Object> STORE = new ConcurrentHashMap<String, Object>();

    private CrossTracerDataStore() {
    }

    /**
     * A null key or null value is ignored, so put never stores or clears anything then.
     */
    public static void put(String key, Object value) {
        if (key != null && value != null) {
            STORE.put(key, value);
        }
    }

    public static Object get(String key) {
        return key == null ? null : STORE.get(key);
    }

    public static Object remove(String key) {
        return key == null ? null : STORE.remove(key);
    }
}
