/*
 * These tests check that pgBackRest and gpbackup processes are tracked by a key derived from their
 * context, so a second request finds the running process instead of starting a new one. Two tests
 * start a long shell command, call the executor's init() as at agent start, and expect the
 * provider to return a process with the same pid under ProcessUtil.getProcessKey(context). Their
 * finally blocks kill the process and drop it from the provider and from disk, so later tests
 * cannot find it. The other test runs two concurrent executes of one context through spied
 * services.
 */
package io.arenadata.adbm.agent.process;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;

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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;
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
            // destroyForcibly ends the 30-second sleep, so the test does not wait it out.
            started.getProcess().destroyForcibly();
            pgBackRestProcessProvider.remove(started);
            pgBackRestProcessService.removeProcessesFiles(started);
        }
    }

    /**
     * A second request for a running process waits on it and gets the same result, also when it
     * would read the process files only after the first request is done with them, and when the
     * command prints nothing before the exit code marker.
     */
    @Test
    void everyCallWaitingOnTheSameProcessGetsItsResult() throws Exception {
        // One counter is shared by both spies, and every even-numbered read is delayed 500 ms.
        // Trace: in the gpbackup pair, read 1 runs at once and read 2 waits, so it reaches the
        // process files after the first request is done with them; the pgBackRest pair repeats
        // this with reads 3 and 4.
        AtomicInteger reads = new AtomicInteger();
        Answer<Object> laterReadsWait = read -> {
            if (reads.incrementAndGet() % 2 == 0) {
                Thread.sleep(500);
            }
            return read.callRealMethod();
        };
        GpbackupProcessService gpbackupService = spy(gpbackupProcessService);
        doAnswer(laterReadsWait).when(gpbackupService).getProcessResult(any());
        PgBackRestProcessService pgBackRestService = spy(pgBackRestProcessService);
        doAnswer(laterReadsWait).when(pgBackRestService).getProcessResult(any());
        // The executors are built by hand around the spies because the autowired executors hold
        // the unspied services.
        GpbackupProcessExecutorImpl gpbackup = new GpbackupProcessExecutorImpl(gpbackupProcessProvider, gpbackupService);
        PgBackRestProcessExecutorImpl pgbackrest = new PgBackRestProcessExecutorImpl(pgBackRestProcessProvider, pgBackRestService);
        GpbackupProcessContext gpbackupContext = new GpbackupProcessContext(UUID.randomUUID().toString(),
                LogicalBackupCommandType.GPBACKUP, "sleep 1 ; echo logicalBackupCommandExitCode=$?");
        PgBackRestProcessContext pgBackRestContext = new PgBackRestProcessContext(UUID.randomUUID().toString(),
                PgBackRestCommandType.START_BACKUP, "adb-seg9-tl1", "sleep 1; echo pgBackRestCommandExitCode=$?");

        CompletableFuture<Integer> gpbackupFirst = CompletableFuture.supplyAsync(() -> gpbackup.execute(gpbackupContext).getExitCode());
        // The 300 ms pause lets the first execute start the process, which sleeps 1 s, before the
        // second call arrives and has to wait on it.
        Thread.sleep(300);
        assertThat(gpbackup.execute(gpbackupContext).getExitCode()).isZero();
        assertThat(gpbackupFirst.join()).isZero();
        CompletableFuture<Integer> pgBackRestFirst = CompletableFuture.supplyAsync(() -> pgbackrest.execute(pgBackRestContext).getExitCode());
        Thread.sleep(300);
        assertThat(pgbackrest.execute(pgBackRestContext).getExitCode()).isZero();
        assertThat(pgBackRestFirst.join()).isZero();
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
