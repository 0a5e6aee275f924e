package com.torvebex.osc;

import com.ixratec.android.entities.RecordInfoEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for caching RI and modification date of OSCs
 */
class DataCacher {
    private Map<String, RecordInfoEntity> riCache = new HashMap<String, RecordInfoEntity>();
    private Map<String, Long> riModified = new HashMap<String, Long>();

    private boolean enabled;

    DataCacher(boolean enabled) {
        this();
        this.enabled = enabled;
    }

    DataCacher() {
    }

    /**
     * Cache RI data object
     *
     * @return the cached RI object
     */
    public RecordInfoEntity cache(String recId, RecordInfoEntity ri) {
        riCache.put(recId, ri);

        return ri;
    }

    /**
     * cache modification time value for Osc file
     */
    public long setModified(String recId, long modified) {
        riModified.put(recId, modified);

        return modified;
    }

    /**
     * get value of Osc modification date, 0 if not cached
     */
    public long getModified(String recId) {
        Long l = riModified.get(recId);
        return l == null ? 0 : l;
    }

    /**
     * Remove from caches
     */
    public void invalidate(String recId) {
        riCache.remove(recId);
        riModified.remove(recId);
    }

    /**
     * Erase all data
     */
    public void dropCache() {
        riCache.clear();
        riModified.clear();
    }

    /**
     * Get RI from cache
     */
    public RecordInfoEntity getRecordInfo(String recId) {
        return riCache.get(recId);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
