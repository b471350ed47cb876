/*
 * Finds the gpbackup history SQLite file for subclasses. It asks the shell for
 * MASTER_DATA_DIRECTORY, appends gpbackup_history.db, and checks that the file exists. All of this
 * runs as a task passed to futureExecutor.tryExecuteBlocking. A missing file makes the task throw
 * IllegalStateException.
 */
package io.arenadata.adbm.agent.dao.sqlite;

import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public abstract class AbstractGpbackupHistoryDbDao {

    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;

    protected AbstractGpbackupHistoryDbDao(BashCommandExecutor bashCommandExecutor,
                                           FutureExecutor futureExecutor) {
        this.bashCommandExecutor = bashCommandExecutor;
        this.futureExecutor = futureExecutor;
    }

    protected Future<String> getGpbackupHistoryDbPath() {
        return futureExecutor.tryExecuteBlocking(() -> {
            // trim strips surrounding whitespace, such as the newline echo ends with, from the
            // command output before it is parsed as a path.
            val masterDataDir = bashCommandExecutor.run("echo $MASTER_DATA_DIRECTORY").trim();
            val gpbackupHistoryDbPath = Paths.get(masterDataDir).resolve("gpbackup_history.db");

            // Only an existing file is returned, e.g. /data/master/gpseg-1 yields
            // /data/master/gpseg-1/gpbackup_history.db.
            if (Files.exists(gpbackupHistoryDbPath)) {
                val path = gpbackupHistoryDbPath.toString();
                log.info("Got gpbackup history db path: {}", path);
                return path;
            } else {
                throw new IllegalStateException(String.format("Gpbackup history db does not exist in the path: %s",
                        gpbackupHistoryDbPath));
            }
        });
    }

}
