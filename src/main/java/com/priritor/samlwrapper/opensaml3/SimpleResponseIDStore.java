/*
 * Remembers response IDs in memory, each with an expiry time sixty minutes after it was added.
 * Expired entries are dropped only when add runs, by rebuilding the map without them. Until the
 * next add, contains still reports an ID whose time has passed.
 */
package com.priritor.samlwrapper.opensaml3;

import com.priritor.samlwrapper.api.ResponseIDStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple in memory store for response IDs. The IDs remain in the storage for 60 minutes and expired IDs are removed
 * when a new ID is added.
 */
public class SimpleResponseIDStore implements ResponseIDStore {
    private static final int EXPIRE_MINUTES = 60;

    private static final Logger logger = LoggerFactory.getLogger(SimpleResponseIDStore.class);

    /**
     * Maps each ID to the time after which it may be discarded. cleanup replaces the whole map
     * rather than changing it in place.
     */
    private Map<String, DateTime> storageMap = new HashMap<>();

    @Override
    public boolean contains(String id) {
        return storageMap.containsKey(id);
    }

    @Override
    public void add(String id) {
        cleanup();
        DateTime now = new DateTime();
        DateTime keepUntil = now.plusMinutes(EXPIRE_MINUTES);
        // Adding an ID that already exists overwrites its time. An ID first added at minute 0 and
        // added again at minute 30 is kept until minute 90.
        storageMap.put(id, keepUntil);
    }

    private void cleanup() {
        Map<String, DateTime> newStorageMap = new HashMap<>();
        DateTime now = new DateTime();
        for (Map.Entry<String, DateTime> entry : storageMap.entrySet()) {
            DateTime value = entry.getValue();
            // Entries whose expiry is at or before now are dropped.
            if (value.isAfter(now)) {
                newStorageMap.put(entry.getKey(), value);
            }
        }
        if (logger.isDebugEnabled()) {
            int oldSize = storageMap.size();
            int newSize = newStorageMap.size();
            if (newSize < oldSize)
                logger.debug("Removed {} outdated entries", oldSize - newSize);
        }
        storageMap = newStorageMap;
    }

    public Collection<String> getIds() {
        // Returns a copy, so callers cannot change the store through it.
        return new HashSet<>(storageMap.keySet());
    }
}
