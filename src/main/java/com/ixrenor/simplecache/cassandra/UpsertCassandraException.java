/*
 * Unchecked exception that upsert throws when its guarded write was not applied.
 */
package com.ixrenor.simplecache.cassandra;

public class UpsertCassandraException extends IllegalStateException {

    public UpsertCassandraException(String message) {
        super(message);
    }

}
