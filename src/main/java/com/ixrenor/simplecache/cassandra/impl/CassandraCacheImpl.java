/*
 * Runs the cache operations against Cassandra, using statements prepared by the builder and a
 * codec for values. Writes run as lightweight transactions at QUORUM, and their outcome is read
 * from wasApplied; reads run at SERIAL. Each public method starts an OperationTimer before
 * encoding, so the reported time includes codec work. Each path that returns, or throws its own
 * exception, reports one event to the metrics listener. Instances hold only final references and
 * keep no per-call state.
 */
package com.ixrenor.simplecache.cassandra.impl;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.ixrenor.simplecache.cassandra.ICassandraCache;
import com.ixrenor.simplecache.cassandra.ICassandraCacheMetricsListener;
import com.ixrenor.simplecache.cassandra.ICassandraPayloadCodec;
import com.ixrenor.simplecache.cassandra.UpsertCassandraException;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.datastax.oss.driver.api.core.ConsistencyLevel.QUORUM;
import static com.datastax.oss.driver.api.core.ConsistencyLevel.SERIAL;

public class CassandraCacheImpl<T> implements ICassandraCache<T> {

    private static final Logger LOG = LoggerFactory.getLogger(CassandraCacheImpl.class);

    private final CqlSession session;
    private final ICassandraPayloadCodec<T> codec;
    private final PreparedStatement insertStmt;
    private final PreparedStatement updateStmt;
    private final PreparedStatement upsertStmt;
    private final PreparedStatement selectStmt;
    private final ICassandraCacheMetricsListener metricsListener;

    /**
     * The statements must match the builder's templates, because bind positions are fixed in the
     * methods below. Insert takes the key then the value, update and upsert take the value then
     * the key, and select takes the key.
     */
    public CassandraCacheImpl(CqlSession session,
                              ICassandraPayloadCodec<T> codec,
                              PreparedStatement insertStmt,
                              PreparedStatement updateStmt,
                              PreparedStatement upsertStmt,
                              PreparedStatement selectStmt, ICassandraCacheMetricsListener aMetricsListener) {
        this.session = session;
        this.codec = codec;
        this.insertStmt = insertStmt;
        this.updateStmt = updateStmt;
        this.upsertStmt = upsertStmt;
        this.selectStmt = selectStmt;
        this.metricsListener = aMetricsListener;

    }

    @Override
    public Optional<T> insert(String aKey, T aValue) {
        OperationTimer timer = new OperationTimer();
        ByteBuffer payload = codec.encode(aValue);
        LOG.debug("Inserting key {} ...", aKey);
        // Binding order follows "($KEY, $VALUE) values (?, ?)": key at 0, payload at 1.
        ResultSet rs = session.execute(insertStmt.boundStatementBuilder()
                .setString(0, aKey)
                .setByteBuffer(1, payload)
                .setConsistencyLevel(QUORUM)
                .build()
        );
        if(rs.wasApplied()) {
            LOG.debug("Key inserted {} ...", aKey);
            fire(ICassandraCacheMetricsListener.Type.INSERT, true, timer);
            // Empty means the value was stored, so the caller learns "inserted" by getting nothing
            // back.
            return Optional.empty();
        }

        // The key is taken: the server hands back the stored row, [applied] and every column in the
        // table's order, so the value column is read by the name of the second bind variable.
        LOG.debug("Key {} already exists", aKey);
        ByteBuffer stored = rs.one().getByteBuffer(insertStmt.getVariableDefinitions().get(1).getName());
        // If the stored column is null, the caller also gets empty although nothing was inserted,
        // so empty alone does not prove the write happened.
        Optional<T> value = Optional.ofNullable(stored).map(codec::decode);
        fire(ICassandraCacheMetricsListener.Type.INSERT, false, timer);
        return value;
    }

    @Override
    public void upsert(String aKey, T aValue) throws UpsertCassandraException {
        OperationTimer timer = new OperationTimer();
        ByteBuffer payload = codec.encode(aValue);
        LOG.debug("Inserting key {} ...", aKey);
        ResultSet rs = setValue(upsertStmt, aKey, payload);
        // Not applied means the guard column is set on that row. The failed event is fired before
        // throwing, so the attempt is still counted.
        if(!rs.wasApplied()) {
            fire(ICassandraCacheMetricsListener.Type.UPSERT, false, timer);
            throw new UpsertCassandraException("Cannot upsert key " + aKey);
        }

        LOG.debug("Key inserted {} ...", aKey);
        fire(ICassandraCacheMetricsListener.Type.UPSERT, true, timer);
    }

    @Override
    public boolean update(String aKey, T aValue) {
        OperationTimer timer = new OperationTimer();
        ByteBuffer payload = codec.encode(aValue);
        LOG.debug("Updating key {} ...", aKey);
        ResultSet rs = setValue(updateStmt, aKey, payload);
        // Not applied when the key is missing: update writes over an existing row only.
        boolean applied = rs.wasApplied();
        LOG.debug("Key {} updated: {}", aKey, applied);
        fire(ICassandraCacheMetricsListener.Type.UPDATE, applied, timer);
        return applied;
    }

    @Override
    public Optional<T> getIfPresent(String aKey) {
        OperationTimer timer = new OperationTimer();
        // SERIAL makes the read go through Paxos, so it sees the latest committed conditional
        // write rather than a possibly stale replica.
        ResultSet rs = session.execute(selectStmt.boundStatementBuilder()
                                        .setString(0, aKey )
                                        .setConsistencyLevel(SERIAL)
                                        .build()
        );

        // rs.one returns null when no row matches the key; only the first row is read.
        Row row = rs.one();
        if (row == null) {
            LOG.debug("{}: no one row", aKey );
            fire(ICassandraCacheMetricsListener.Type.SELECT, false, timer);
            return Optional.empty();
        }

        // Column 0 is the only column the select returns, so no name lookup is needed here.
        ByteBuffer payload = row.getByteBuffer(0);
        // A row whose value column is null counts as absent and is reported as a failed select.
        if (payload == null) {
            LOG.debug("{}: payload is empty", aKey);
            fire(ICassandraCacheMetricsListener.Type.SELECT, false, timer);
            return Optional.empty();
        }

        T value = codec.decode(payload);
        fire(ICassandraCacheMetricsListener.Type.SELECT, true, timer);
        return Optional.of(value);
    }

    /**
     * Shared by update and upsert because both templates read "set $VALUE = ? where $KEY = ?",
     * which puts the payload at position 0 and the key at 1.
     */
    private ResultSet setValue(PreparedStatement aStmt, String aKey, ByteBuffer aPayload) {
        return session.execute(aStmt.boundStatementBuilder()
                .setByteBuffer(0, aPayload)
                .setString(1, aKey)
                .setConsistencyLevel(QUORUM)
                .build()
        );
    }

    /**
     * Elapsed seconds are read when the event fires, so they cover encoding, the round trip and
     * any decoding done before this call.
     */
    private void fire(ICassandraCacheMetricsListener.Type aType, boolean isSuccess, OperationTimer aTimer) {
        metricsListener.onEvent(aType, isSuccess, aTimer.getSeconds() );
    }


}
