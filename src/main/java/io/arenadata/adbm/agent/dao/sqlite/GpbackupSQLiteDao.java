package io.arenadata.adbm.agent.dao.sqlite;

import io.vertx.core.Future;

import java.util.List;

/**
 * The backup records of gpbackup_history.db.
 */
public interface GpbackupSQLiteDao {
    Future<Void> delete(List<String> backupNames);
}
