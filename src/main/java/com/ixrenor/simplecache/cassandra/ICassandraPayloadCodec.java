/*
 * Converts cache values to and from the bytes stored in the value column.
 */
package com.ixrenor.simplecache.cassandra;

import java.nio.ByteBuffer;

public interface ICassandraPayloadCodec<T> {

    T decode(ByteBuffer aBuffer);

    ByteBuffer encode(T aValue);

}
