/*
 * Tests the agent's recoverSegment against standalone copies of a data directory taken from the
 * server on port 6002, never against that server itself. backUpSegment makes a base backup while
 * pg_receivewal streams WAL into BASE/wal, creates two restore points, and keeps their LSNs in
 * lsns. Each test restores a fresh copy aimed at a named restore point and asks the agent to start
 * it on a free port with an expected LSN. The test then checks the outcome with pg_controldata.
 * removeDirs stops any copy still running and deletes BASE.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTest;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A base backup of the running segment, taken while pg_receivewal collects its WAL, then two restore
 * points; each test restores a copy of it to a named restore point, and the job starts it there.
 */
class RecoverSegmentTest extends AgentTest {
    /**
     * Random names keep directories and restore point names from clashing with those of earlier
     * runs.
     */
    private static final Path BASE = Paths.get("target/test-data/recover-segment-" + UUID.randomUUID()).toAbsolutePath();
    private static final String RP = "recover-segment-" + UUID.randomUUID();
    /** The LSNs pg_create_restore_point gave for RP + "-1" and, later, RP + "-2". */
    private static String[] lsns;

    @BeforeAll
    static void backUpSegment() throws Exception {
        Files.createDirectories(BASE.resolve("wal"));
        // The trap sends SIGINT to pg_receivewal when the script exits. The first loop waits up to
        // 300 × 0.1 s for a .partial file, which shows streaming began before the backup.
        // pg_switch_wal closes the segment holding rp2, and the second loop waits up to 300 × 0.1
        // s for that file in wal. The final echo prints the two LSNs separated by a space for the
        // split.
        lsns = bash("set -e; cd '" + BASE + "'\n"
                + "pg_receivewal -D wal -h 127.0.0.1 -p 6002 -n >/dev/null 2>&1 & trap 'kill -INT $!' EXIT\n"
                + "for i in {1..300}; do ls wal | grep -q partial && break; sleep 0.1; done\n"
                + "pg_basebackup -h 127.0.0.1 -p 6002 -D backup -X stream -c fast\n"
                + "q() { psql -h 127.0.0.1 -p 6002 -d postgres -Atc \"$1\"; }\n"
                + "rp1=$(q \"select pg_create_restore_point('" + RP + "-1')\"); rp2=$(q \"select pg_create_restore_point('" + RP + "-2')\")\n"
                + "last=$(q \"select pg_walfile_name('$rp2') from pg_switch_wal()\")\n"
                + "for i in {1..300}; do [ -f wal/$last ] && break; sleep 0.1; done\n"
                + "echo $rp1 $rp2").split(" ");
    }

    @AfterAll
    static void removeDirs() throws Exception {
        // Copies that still have postmaster.pid are stopped in immediate mode before rm, so no
        // server keeps running in a deleted folder.
        bash("for d in '" + BASE + "'/restored-*; do [ ! -f $d/postmaster.pid ] || pg_ctl -D $d stop -m immediate; done; rm -rf '" + BASE + "'");
    }

    @Test
    void segmentStopsInRecoveryAtTheRestorePoint() throws Exception {
        Path dataDir = restore(RP + "-2");

        AdbmGrpcResponse response = recoverSegment(dataDir, lsns[1]);

        assertThat(response.getSuccess()).isTrue();
        // Exactly four commands are expected, one of which is a pg_ctl start with a -p port
        // option.
        assertThat(response.getCommandsList()).extracting(AdbmGrpcCommand::getCommand).hasSize(4).anyMatch(c -> c.startsWith("pg_ctl -o \"-p "));
        // The copy must end shut down in recovery, with a minimum recovery ending location equal
        // to the second restore point's LSN.
        assertThat(bash("pg_controldata '" + dataDir + "'")).containsPattern("Database cluster state: +shut down in recovery")
                .containsPattern("Minimum recovery ending location: +" + lsns[1]);
    }

    @Test
    void recoveryThatEndsElsewhereThanExpectedFails() throws Exception {
        // The copy is restored to the second restore point, but the first point's LSN is passed as
        // expected. The error must report the LSN actually reached, lsns[1].
        AdbmGrpcResponse pastExpected = recoverSegment(restore(RP + "-2"), lsns[0]);
        assertThat(pastExpected.getSuccess()).isFalse();
        assertThat(pastExpected.getError(0).getMessage()).contains("Wrong minimum recovery ending location", "Current: " + lsns[1]);

        // No restore point named "-none" exists, so recovery never reaches its target and the copy
        // stays in archive recovery.
        AdbmGrpcResponse targetNotReached = recoverSegment(restore(RP + "-none"), lsns[1]);
        assertThat(targetNotReached.getSuccess()).isFalse();
        assertThat(targetNotReached.getError(0).getMessage()).contains("Wrong database cluster state", "Current: in archive recovery");
    }

    /**
     * A copy of the backup that recovers from the collected WAL up to the named restore point and
     * shuts down there.
     */
    private static Path restore(String restorePoint) throws Exception {
        Path dataDir = BASE.resolve("restored-" + UUID.randomUUID());
        // recovery.signal makes the copy start in targeted recovery with the settings appended
        // below.
        bash("cp -a '" + BASE.resolve("backup") + "' '" + dataDir + "' && touch '" + dataDir.resolve("recovery.signal") + "'");
        // The lines are appended to postgresql.auto.conf. PostgreSQL uses the last value of a
        // setting in a file, so these override any earlier ones. restore_command takes WAL files
        // from the collected wal folder.
        Files.write(dataDir.resolve("postgresql.auto.conf"), List.of(
                "restore_command = 'cp " + BASE.resolve("wal") + "/%f %p'",
                "recovery_target_name = '" + restorePoint + "'",
                "recovery_target_action = 'shutdown'"), StandardOpenOption.APPEND);
        return dataDir;
    }

    private AdbmGrpcResponse recoverSegment(Path dataDir, String expectedLsn) throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Headers headers = headers(0);
        agent.recoverSegment(RecoverSegmentRequest.newBuilder().setHeaders(headers)
                .setDataDir(dataDir.toString()).setPort(freePort).setExpectedLsn(expectedLsn).build());
        return awaitResponse(headers);
    }

    private static String bash(String script) throws Exception {
        // stderr goes to the test's own output and is not returned. Only stdout is read as UTF-8
        // and trimmed.
        Process process = new ProcessBuilder("bash", "-l", "-c", script).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The script is the assertion description, so a failure shows which shell step exited
        // nonzero.
        assertThat(process.waitFor()).as(script).isZero();
        return out;
    }
}
