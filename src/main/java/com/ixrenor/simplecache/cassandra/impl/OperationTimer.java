/*
 * Measures wall-clock time since construction; for example, 1500 ms elapsed gives 1.5 seconds.
 */
package com.ixrenor.simplecache.cassandra.impl;

public class OperationTimer {

    private final long started = System.currentTimeMillis();

    public double getSeconds() {
        long ms = System.currentTimeMillis() - started;
        return ms / 1000.;
    }

}
