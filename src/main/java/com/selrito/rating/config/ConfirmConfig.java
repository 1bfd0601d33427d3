/*
 * Holds the three settings that ConfirmFragment.newInstance copies into the fragment's arguments,
 * where the fragment reads them back.
 */
package com.selrito.rating.config;

/**
 * What ConfirmFragment shows: the ad unit key, the least time between two ads in milliseconds,
 * and whether the first ad is loaded as soon as the fragment is created.
 */
public class ConfirmConfig {

    protected final String key;
    /**
     * Compared on every pop against the time elapsed since the last ad.
     */
    protected final int interval;
    protected final boolean loadOnCreate;

    public ConfirmConfig(String key, int interval, boolean loadOnCreate) {
        this.key = key;
        this.interval = interval;
        this.loadOnCreate = loadOnCreate;
    }

    public String getKey() {
        return key;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isLoadOnCreate() {
        return loadOnCreate;
    }
}
