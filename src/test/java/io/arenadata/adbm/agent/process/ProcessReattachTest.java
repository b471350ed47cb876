package io.arenadata.adbm.agent.process;

import static org.assertj.core.api.Assertions.assertThat;

import io.arenadata.adbm.agent.AgentTest;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessProvider;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessService;
import io.arenadata.adbm.agent.gpbackup.process.impl.GpbackupProcessExecutorImpl;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.pgbackrest.process.impl.PgBackRestProcessExecutorImpl;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A process still running when the agent stopped is found again at start by its key, so the
 * replayed request waits for it instead of starting it twice.
 */
class ProcessReattachTest extends AgentTest {
    @Autowired
    private PgBackRestProcessService pgBackRestProcessService;
    @Autowired
    private PgBackRestProcessExecutorImpl pgBackRestProcessExecutor;
    @Autowired
    private PgBackRestProcessProvider pgBackRestProcessProvider;
    @Autowired
    private GpbackupProcessService gpbackupProcessService;
    @Autowired
    private GpbackupProcessExecutorImpl gpbackupProcessExecutor;
    @Autowired
    private GpbackupProcessProvider gpbackupProcessProvider;

    @Test
    void runningPgBackRestBackupIsFoundAgain() throws Exception {
        PgBackRestProcessContext context = new PgBackRestProcessContext(UUID.randomUUID().toString(),
                PgBackRestCommandType.START_BACKUP, "adb-seg9-tl1",
                "true --stanza='adb-seg9-tl1' --type=full backup; sleep 30; echo pgBackRestCommandExitCode=$?");
        PgBackRestProcess started = pgBackRestProcessService.start(context);
        try {
            pgBackRestProcessExecutor.init();

            PgBackRestProcess found = pgBackRestProcessProvider.get(ProcessUtil.getProcessKey(context)).orElseThrow();
            assertThat(found.getProcess().pid()).isEqualTo(started.getProcess().pid());
        } finally {
            started.getProcess().destroyForcibly();
            pgBackRestProcessProvider.remove(started);
            pgBackRestProcessService.removeProcessesFiles(started);
        }
    }

    @Test
    void runningGpbackupIsFoundAgain() throws Exception {
        GpbackupProcessContext context = new GpbackupProcessContext(UUID.randomUUID().toString(),
                LogicalBackupCommandType.GPBACKUP, "true gpbackup --dbname 'db' ; sleep 30 ; echo logicalBackupCommandExitCode=$?");
        GpbackupProcess started = gpbackupProcessService.start(context);
        try {
            gpbackupProcessExecutor.init();

            GpbackupProcess found = gpbackupProcessProvider.get(ProcessUtil.getProcessKey(context)).orElseThrow();
            assertThat(found.getProcess().pid()).isEqualTo(started.getProcess().pid());
        } finally {
            started.getProcess().destroyForcibly();
            gpbackupProcessProvider.remove(started);
            gpbackupProcessService.removeProcessFiles(started);
        }
    }
}
