package io.arenadata.adbm.agent.dao.sqlite.impl;

import io.arenadata.adbm.agent.dao.sqlite.SQLiteJdbcPoolProvider;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.jdbcclient.JDBCPool;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.val;
import org.springframework.stereotype.Component;
import org.sqlite.SQLiteDataSource;

@Component
public class SQLiteJdbcPoolProviderImpl implements SQLiteJdbcPoolProvider {

    private static final String JDBC_SQLITE_CONNECTION_URL_TEMPLATE = "jdbc:sqlite:%s";
    private static final String DATABASE_NAME = "main";

    /**
     * Keyed by the exact string passed in; entries are never removed or closed here.
     */
    private final Map<String, JDBCPool> poolMap = new HashMap<>();
    private final Vertx vertx;

    public SQLiteJdbcPoolProviderImpl(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public Future<JDBCPool> getOrCreate(String dbFileName) {
        return Future.future(promise -> {
            // orElseGet runs the factory only when no pool is cached for this name.
            val jdbcPool = Optional.ofNullable(poolMap.get(dbFileName))
                    .orElseGet(() -> {
                        val dataSource = new SQLiteDataSource();
                        // For example, /data/gpbackup_history.db becomes
                        // jdbc:sqlite:/data/gpbackup_history.db.
                        dataSource.setUrl(String.format(JDBC_SQLITE_CONNECTION_URL_TEMPLATE, dbFileName));
                        dataSource.setDatabaseName(DATABASE_NAME);
                        val pool = JDBCPool.pool(vertx, dataSource);
                        poolMap.put(dbFileName, pool);
                        return pool;
                    });
            promise.complete(jdbcPool);
        });
    }
}
