package com.ixrenor.simplecache.cassandra;

public interface ICassandraCacheMetricsListener {

    /**
     * aSeconds is the elapsed time since the operation started. isSuccess is false for a conditional
     * write (insert, update or upsert) that was not applied, or an empty select.
     */
    void onEvent(Type aType, boolean isSuccess, double aSeconds);

    enum Type {
        UPDATE,
        INSERT,
        UPSERT,
        SELECT
    }
}
