/*
 * A key-value cache over string keys, with conditional insert, update and guarded upsert writes
 * plus a lookup.
 */
package com.ixrenor.simplecache.cassandra;

import java.util.Optional;

public interface ICassandraCache<T> {

    Optional<T> insert(String aKey, T aValue);

    boolean update(String aKey, T aValue);

    void upsert(String aKey, T aValue) throws UpsertCassandraException;

    Optional<T> getIfPresent(String aKey);
}
