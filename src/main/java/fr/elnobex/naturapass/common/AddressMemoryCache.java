/*
 * Keeps addresses in a synchronized map keyed by id, each held through a SoftReference so the
 * garbage collector may drop it under memory pressure.
 */
package fr.elnobex.naturapass.common;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AddressMemoryCache {
    private Map<String, SoftReference<String>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<String>>());

    /**
     * Returns null both for an unknown id and for an entry whose string was reclaimed.
     */
    public String get(String id) {
        if (!cache.containsKey(id))
            return null;
        SoftReference<String> ref = cache.get(id);
        return ref.get();
    }

    public void put(String id, String address) {
        cache.put(id, new SoftReference<String>(address));
    }

    public void clear() {
        cache.clear();
    }
}
