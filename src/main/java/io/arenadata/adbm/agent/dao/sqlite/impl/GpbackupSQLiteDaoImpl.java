/*
 * Resolves the gpbackup history database path and gets the pool for that file. On one connection
 * it then turns on foreign keys, opens a transaction and batch-deletes one row per backup name. If
 * the batch fails, the transaction is rolled back and the batch's own error is returned to the
 * caller.
 */
package io.arenadata.adbm.agent.dao.sqlite.impl;

import io.arenadata.adbm.agent.dao.sqlite.AbstractGpbackupHistoryDbDao;
import io.arenadata.adbm.agent.dao.sqlite.GpbackupSQLiteDao;
import io.arenadata.adbm.agent.dao.sqlite.SQLiteJdbcPoolProvider;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.sqlclient.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Deletes backup records from $MASTER_DATA_DIRECTORY/gpbackup_history.db in one transaction. The
 * rows of the child tables (filters, restore plans) go with them through their ON DELETE CASCADE
 * keys, which SQLite applies only with foreign_keys on.
 */
@Slf4j
@Component
public class GpbackupSQLiteDaoImpl extends AbstractGpbackupHistoryDbDao implements GpbackupSQLiteDao {
    private static final String ENABLE_FOREIGN_KEYS_SQL = "PRAGMA foreign_keys = ON";
    private static final String DELETE_BACKUP_SQL = "DELETE FROM backups WHERE timestamp = ?";

    private final SQLiteJdbcPoolProvider poolProvider;

    public GpbackupSQLiteDaoImpl(BashCommandExecutor bashCommandExecutor,
                                 FutureExecutor futureExecutor,
                                 SQLiteJdbcPoolProvider poolProvider) {
        super(bashCommandExecutor, futureExecutor);
        this.poolProvider = poolProvider;
    }

    @Override
    public Future<Void> delete(List<String> backupNames) {
        // An empty list succeeds at once, without resolving the path or opening a pool.
        if (backupNames.isEmpty()) {
            return Future.succeededFuture();
        }
        // Each name becomes a single-value tuple, so executeBatch runs the prepared DELETE once
        // per name; two names give two executions.
        List<Tuple> batch = backupNames.stream().map(Tuple::of).collect(Collectors.toList());
        // withConnection hands the connection back to the pool once the inner future completes. On
        // failure, transform drops the rollback's outcome so the batch error reaches the caller. A
        // name with no matching row deletes nothing and still succeeds. The log line runs only
        // after the commit.
        return getGpbackupHistoryDbPath()
                .compose(poolProvider::getOrCreate)
                .compose(pool -> pool.withConnection(connection -> connection.query(ENABLE_FOREIGN_KEYS_SQL).execute()
                        .compose(ignored -> connection.begin())
                        .compose(transaction -> connection.preparedQuery(DELETE_BACKUP_SQL).executeBatch(batch)
                                .compose(rows -> transaction.commit(),
                                        error -> transaction.rollback().transform(ignored -> Future.failedFuture(error))))))
                .onSuccess(ignored -> log.info("Deleted backups {} from gpbackup history db", backupNames));
    }
}
