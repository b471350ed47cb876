package io.arenadata.adbm.agent.dao.sqlite;

import io.vertx.core.Future;
import io.vertx.jdbcclient.JDBCPool;

/**
 * A pool per SQLite database file.
 */
public interface SQLiteJdbcPoolProvider {
    Future<JDBCPool> getOrCreate(String dbFileName);
}
