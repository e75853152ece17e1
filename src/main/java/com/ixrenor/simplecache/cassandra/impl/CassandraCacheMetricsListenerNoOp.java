/*
 * Default metrics listener that the builder installs; it discards every event, so nothing is
 * recorded.
 */
package com.ixrenor.simplecache.cassandra.impl;

import com.ixrenor.simplecache.cassandra.ICassandraCacheMetricsListener;

public class CassandraCacheMetricsListenerNoOp implements ICassandraCacheMetricsListener {

    @Override
    public void onEvent(Type aType, boolean isSuccess, double aSeconds) {

    }

}
