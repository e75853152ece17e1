/*
 * Collects table and column names, a session, a codec and an optional metrics listener through
 * chained setters. build then prepares four CQL statements from templates and passes them to
 * CassandraCacheImpl. In each template the $TABLE, $KEY, $VALUE and $GUARD placeholders are
 * replaced with the configured names. The setters may be called in any order. build throws
 * NullPointerException if the session, the codec or any of the four names is missing.
 */
package com.ixrenor.simplecache.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.ixrenor.simplecache.cassandra.impl.CassandraCacheImpl;
import com.ixrenor.simplecache.cassandra.impl.CassandraCacheMetricsListenerNoOp;

import static java.util.Objects.requireNonNull;

public class CassandraCacheBuilder<T> {

    private String                          guardColumn;
    private String                          keyColumn;
    private String                          valueColumn;
    private String                          table;
    private CqlSession                      session;
    private ICassandraPayloadCodec<T>       codec;
    /**
     * Defaults to a listener that ignores events, so metrics needs calling only when timings are
     * wanted.
     */
    private ICassandraCacheMetricsListener  metricsListener = new CassandraCacheMetricsListenerNoOp();

    public CassandraCacheBuilder<T> keyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
        return this;
    }

    public CassandraCacheBuilder<T> valueColumn(String valueColumn) {
        this.valueColumn = valueColumn;
        return this;
    }

    public CassandraCacheBuilder<T> table(String table) {
        this.table = table;
        return this;
    }

    public CassandraCacheBuilder<T> session(CqlSession session) {
        this.session = session;
        return this;
    }

    public CassandraCacheBuilder<T> guardColumn(String guardColumn) {
        this.guardColumn = guardColumn;
        return this;
    }

    public CassandraCacheBuilder<T> codec(ICassandraPayloadCodec<T> codec) {
        this.codec = codec;
        return this;
    }

    public CassandraCacheBuilder<T> metrics(ICassandraCacheMetricsListener metricsListener) {
        this.metricsListener = metricsListener;
        return this;
    }

    public ICassandraCache<T> build() {
        // The session is checked first because every statement is prepared through it before any
        // name is checked.
        requireNonNull(session, "No session");

        PreparedStatement selectStmt;
        // With table cache, key column k and value column v, this becomes "select v from cache
        // where k = ?".
        selectStmt = session.prepare(format("select $VALUE from $TABLE where $KEY = ?"));

        PreparedStatement insertStmt;
        // A lightweight transaction that is applied only when no row has the key; otherwise the
        // server returns the existing row.
        insertStmt = session.prepare(format(
                "insert into $TABLE ($KEY, $VALUE) values (?, ?) if not exists"
        ));

        PreparedStatement updateStmt;
        updateStmt = session.prepare(format(
                "update $TABLE set $VALUE = ? where $KEY = ? if exists"
        ));

        PreparedStatement upsertStmt;
        // Applied only when the row's guard column holds null, so once that column is set, later
        // upserts of the key are not applied.
        upsertStmt = session.prepare(format(
              "update $TABLE " +
                      " set   $VALUE = ?" +
                      " where $KEY   = ?" +
                      " if    $GUARD = null"
        ));

        return new CassandraCacheImpl<>(
                session,
                requireNonNull(codec, "No codec"),
                insertStmt,
                updateStmt,
                upsertStmt,
                selectStmt,
                metricsListener
        );
    }

    /**
     * Every template goes through all four replacements, so the guard column is required even for
     * templates that do not mention it.
     */
    private String format(String aFormat) {
        return aFormat
                .replace( "$TABLE", requireNonNull(table, "No table") )
                .replace( "$KEY"  , requireNonNull(keyColumn, "No key column") )
                .replace( "$VALUE", requireNonNull(valueColumn, "No value column") )
                .replace( "$GUARD", requireNonNull(guardColumn, "No guard column") )
                ;
    }
}
