package com.ixrenor.simplecache.cassandra.example;

import com.datastax.oss.driver.api.core.CqlSession;
import com.ixrenor.simplecache.cassandra.CassandraCacheBuilder;
import com.ixrenor.simplecache.cassandra.ICassandraCache;
import com.ixrenor.simplecache.cassandra.ICassandraPayloadCodec;
import com.ixrenor.simplecache.cassandra.UpsertCassandraException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A caller's part, run through cassandra/run as the README shows: opens a session to the local node
 * (the driver's default contact point), creates a keyspace and a cache table, then calls each cache
 * operation on the key and the three values given on the command line.
 */
public class CacheExample {

    public static void main(String[] args) {
        String key = args[0];
        try (CqlSession session = CqlSession.builder().build()) {
            session.execute("create keyspace if not exists simplecache with replication ="
                    + " {'class': 'SimpleStrategy', 'replication_factor': 1}");
            session.execute("create table if not exists simplecache.cache"
                    + " (cache_key text primary key, payload blob, guard text)");

            List<String> events = new ArrayList<>();
            ICassandraCache<String> cache = new CassandraCacheBuilder<String>()
                    .session(session)
                    .table("simplecache.cache")
                    .keyColumn("cache_key")
                    .valueColumn("payload")
                    .guardColumn("guard")
                    .codec(new Utf8Codec())
                    .metrics((aType, isSuccess, aSeconds) -> events.add(aType + " " + isSuccess))
                    .build();

            System.out.println("insert(" + key + ", " + args[1] + ") -> " + cache.insert(key, args[1]));
            System.out.println("update(" + key + ", " + args[2] + ") -> " + cache.update(key, args[2]));
            try {
                cache.upsert(key, args[3]);
                System.out.println("upsert(" + key + ", " + args[3] + ") -> done");
            } catch (UpsertCassandraException e) {
                System.out.println("upsert(" + key + ", " + args[3] + ") -> " + e.getMessage());
            }
            System.out.println("getIfPresent(" + key + ") -> " + cache.getIfPresent(key));
            System.out.println("metrics events: " + events);
        }
    }

    /**
     * Stores a string as its UTF-8 bytes.
     */
    public static class Utf8Codec implements ICassandraPayloadCodec<String> {

        @Override
        public String decode(ByteBuffer aBuffer) {
            return StandardCharsets.UTF_8.decode(aBuffer).toString();
        }

        @Override
        public ByteBuffer encode(String aValue) {
            return ByteBuffer.wrap(aValue.getBytes(StandardCharsets.UTF_8));
        }
    }
}
