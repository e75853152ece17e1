/*
 * Tests the cache from CassandraCacheBuilder against a live table by checking each call's return
 * value and the metric events it logs. One session is opened in the static setup, shared by every
 * test and closed after all of them. Before each test a cache is built whose metrics listener
 * appends "TYPE success" strings to the events list, so each test can assert the exact order and
 * outcome of its cache calls. Some tests write rows straight through the session to set the guard
 * or leave the value column unset.
 */
package com.ixrenor.simplecache.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.ixrenor.simplecache.cassandra.example.CacheExample.Utf8Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the Cassandra node that cassandra/run starts on this machine.
 */
class CassandraCacheTest {

    private static CqlSession session;

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with an
     * empty list.
     */
    private final List<String> events = new ArrayList<>();
    private ICassandraCache<String> cache;

    @BeforeAll
    static void createTable() {
        session = CqlSession.builder().build();
        session.execute("create keyspace if not exists cache_test with replication ="
                + " {'class': 'SimpleStrategy', 'replication_factor': 1}");
        session.execute("create table if not exists cache_test.cache (k text primary key, v blob, guard text)");
    }

    @AfterAll
    static void closeSession() {
        session.close();
    }

    @BeforeEach
    void buildCache() {
        // The listener ignores the seconds, so events records only the operation type and whether
        // it succeeded.
        cache = builder().metrics((aType, isSuccess, aSeconds) -> events.add(aType + " " + isSuccess)).build();
    }

    /**
     * Fully configured, so each refusal test can null out exactly one setting.
     */
    private static CassandraCacheBuilder<String> builder() {
        return new CassandraCacheBuilder<String>()
                .session(session)
                .table("cache_test.cache")
                .keyColumn("k")
                .valueColumn("v")
                .guardColumn("guard")
                .codec(new Utf8Codec());
    }

    private static void assertRefused(String aMessage, CassandraCacheBuilder<String> aBuilder) {
        // Build must fail with a NullPointerException whose message matches exactly.
        assertEquals(aMessage, assertThrows(NullPointerException.class, aBuilder::build).getMessage());
    }

    @Test
    void buildRefusesMissingSessionNameOrCodec() {
        assertRefused("No session", builder().session(null));
        assertRefused("No table", builder().table(null));
        assertRefused("No guard column", builder().guardColumn(null));
        assertRefused("No codec", builder().codec(null));
    }

    @Test
    void upsertIsRejectedOnceTheGuardIsSet() {
        cache.upsert("upserted", "first");
        assertEquals(Optional.of("first"), cache.getIfPresent("upserted"));
        // Sets the guard outside the cache, after which upsert throws, logs UPSERT false and
        // leaves "first" in place.
        session.execute("update cache_test.cache set guard = ? where k = ?", "taken", "upserted");
        assertThrows(UpsertCassandraException.class, () -> cache.upsert("upserted", "second"));
        assertEquals(Optional.of("first"), cache.getIfPresent("upserted"));
        assertEquals(List.of("UPSERT true", "SELECT true", "UPSERT false", "SELECT true"), events);
    }

    @Test
    void getIfPresentIsEmptyForMissingKeyOrNullValue() {
        // The row has a guard but no value, and getIfPresent treats it like a missing key, logging
        // SELECT false both times.
        session.execute("insert into cache_test.cache (k, guard) values (?, ?)", "no-value", "taken");
        assertEquals(Optional.empty(), cache.getIfPresent("missing"));
        assertEquals(Optional.empty(), cache.getIfPresent("no-value"));
        assertEquals(List.of("SELECT false", "SELECT false"), events);
    }

    @Test
    void insertKeepsAndReturnsTheStoredValue() {
        assertEquals(Optional.empty(), cache.insert("inserted", "first"));
        assertEquals(Optional.of("first"), cache.getIfPresent("inserted"));
        // The second insert does not overwrite. It returns the stored value and logs INSERT false.
        assertEquals(Optional.of("first"), cache.insert("inserted", "second"));
        assertEquals(Optional.of("first"), cache.getIfPresent("inserted"));
        session.execute("insert into cache_test.cache (k, guard) values (?, ?)", "insert-no-value", "taken");
        // A row with a null value makes insert return empty but still log INSERT false.
        assertEquals(Optional.empty(), cache.insert("insert-no-value", "third"));
        assertEquals(List.of("INSERT true", "SELECT true", "INSERT false", "SELECT true", "INSERT false"), events);
    }

    @Test
    void updateWritesOnlyOverAnExistingRow() {
        // Updating an absent key returns false and creates no row, as the empty read below shows.
        assertFalse(cache.update("updated", "first"));
        assertEquals(Optional.empty(), cache.getIfPresent("updated"));
        cache.insert("updated", "first");
        assertTrue(cache.update("updated", "second"));
        assertEquals(Optional.of("second"), cache.getIfPresent("updated"));
        assertEquals(List.of("UPDATE false", "SELECT false", "INSERT true", "UPDATE true", "SELECT true"), events);
    }
}
