/*
 * Drives real pgBackRest jobs through the agent. The tests run in the order given by @Order and
 * pass state between them through static fields. configure runs its work only once: it applies
 * config 1 and writes config files 2 and 3. Test 1 stores the full and incremental backup details,
 * keyed by segment id, and the later tests use those labels. Test 2 creates the restore point that
 * test 3 restores to. Test 4 kills a running backup. Test 5 expires backups and deletes a stanza.
 * A later test run on its own finds full and incremental null.
 */
package io.arenadata.adbm.agent.handlers;

import static ADBM.agent.BackupLogLevelOption.LogLevel.INFO;
import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.BackupInfoSet;
import ADBM.agent.CleanUpStanza;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.GetBackupInfoStanza;
import ADBM.agent.SegmentBackup;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.agent.StartBackupRequest;
import ADBM.agent.StartRestoreRequest;
import ADBM.agent.TerminateRequest;
import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.common.model.response.BackupInfoDetail;
import io.arenadata.adbm.common.model.response.BackupInfoResponse;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.FileSystemUtils;

/**
 * Real backups of the master and the segment into a fresh repository, then the jobs that work on
 * them, in order. Config 1 is the active one; config 2 restores the master into a scratch data
 * dir; config 3 backs up without a fast checkpoint, so its backup waits for one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinaryBackupTest extends PgBackRestTestBase {
    /**
     * Scratch data dir for the config 2 restore, placed as a sibling path of ROOT.
     */
    private static final Path SCRATCH = ROOT.resolveSibling("restore/gpseg-1");
    /**
     * A random name means no restore point from an earlier run against the same cluster can
     * satisfy the checks.
     */
    private static final String RESTORE_POINT = "rp-" + UUID.randomUUID();
    /**
     * JUnit makes a new instance for each test method, so the flag has to be static for configure
     * to do its work only once across the ordered tests.
     */
    private static boolean configured;
    /**
     * Keyed by segment id: -1 is the master and 0 is the segment, as collected in backup().
     */
    private static Map<Integer, BackupInfoDetail> full;
    private static Map<Integer, BackupInfoDetail> incremental;

    @BeforeAll
    static void freshRepository() {
        // Starting from an empty repository means that only this run's backups exist; test 1
        // relies on this when it expects exactly three info entries.
        FileSystemUtils.deleteRecursively(REPO.toFile());
    }

    @BeforeEach
    void configure() throws Exception {
        if (configured) {
            return;
        }
        // The same ids -1 and 0 appear as segment ids in the response's details, errors and
        // commands.
        Headers apply = headers(-1, 0);
        agent.applyConfig(config(apply, 1, INFO, "y", master, segment));
        assertThat(awaitResponse(apply, 120).getSuccess()).isTrue();
        Headers create = headers(-1);
        // Config 2 is the master stanza with its data path moved to SCRATCH, and config 3 is the
        // segment stanza with "n"; the active config id stays 1.
        agent.createPgBackRestConfigFiles(CreateBackupConfigFilesRequest.newBuilder().setHeaders(create).setActualBackupConfigId(1)
                .addBackupConfigRequests(config(create, 2, INFO, "y", stanza(master, SCRATCH.toString())))
                .addBackupConfigRequests(config(create, 3, INFO, "n", segment))
                .build());
        assertThat(awaitResponse(create).getSuccess()).isTrue();
        // Set only after both steps succeed, because a failed assertion throws first and the next
        // test then tries the configuration again.
        configured = true;
    }

    @Test
    @Order(1)
    void fullThenIncrementalBackupOfBothInstancesAndTheirInfo() throws Exception {
        // Full backup with delta and resume off, so backup() expects "--type=full --no-resume".
        full = backup(StartBackupRequest.BackupType.FULL, false);
        assertThat(full.values()).extracting(BackupInfoDetail::getType).containsOnly("full");
        assertThat(full.get(0)).satisfies(detail -> {
            assertThat(detail.getStanza()).isEqualTo("adb-seg0-tl1");
            assertThat(detail.getSize()).isPositive();
            assertThat(detail.getArchiveStart()).isNotEmpty();
            assertThat(detail.getDatabases()).contains("postgres");
            assertThat(detail.getTimelineId()).isOne();
            assertThat(detail.getBackupConfigId()).isOne();
            assertThat(detail.getRepoHash()).isEqualTo("repo-1");
        });

        incremental = backup(StartBackupRequest.BackupType.INCREMENTAL, true);
        assertThat(incremental.values()).extracting(BackupInfoDetail::getType).containsOnly("incr");
        // A pgBackRest incremental label starts with the label of the full backup it depends on
        // and ends with "I".
        assertThat(incremental.get(-1).getLabel()).startsWith(full.get(-1).getLabel()).endsWith("I");

        Headers headers = headers(-1, 0);
        // Both stanzas are queried, but only segment 0 is given a backup set. The master therefore
        // lists its full and incremental backups, while the segment lists only the named
        // incremental, in the order asserted below.
        agent.getBackupInfo(GetBackupInfoRequest.newBuilder().setHeaders(headers)
                .addStanza(infoStanza(master)).addStanza(infoStanza(segment))
                .addBackupInfoSet(BackupInfoSet.newBuilder().setSegmentId(0).setBackupSet(incremental.get(0).getLabel()))
                .build());
        AdbmGrpcResponse response = awaitResponse(headers);

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        assertThat(details(response)).extracting(d -> d.getSegmentId() + " " + d.getLabel()).containsExactly(
                "-1 " + full.get(-1).getLabel(), "-1 " + incremental.get(-1).getLabel(), "0 " + incremental.get(0).getLabel());
    }

    /**
     * The restore point is made on the master only, so the segment's check fails under its id.
     */
    @Test
    @Order(2)
    void verifyRestorePointFindsOnlyARestorePointThatExists() throws Exception {
        Headers sql = headers(-1);
        // The first statement creates the restore point and returns the name of its WAL file; the
        // second switches WAL so that this file can be archived.
        agent.executeCommand(CommandRequest.newBuilder().setHeaders(sql).setType(CommandType.SQL)
                .addCommand("select pg_walfile_name(pg_create_restore_point('" + RESTORE_POINT + "')) as wal")
                .addCommand("select pg_switch_wal()::text").build());
        // rows holds one array per command and one object per row, so this reads the first
        // command's first row.
        String wal = new JsonObject(awaitResponse(sql).getJsonBody()).getJsonArray("rows").getJsonArray(0).getJsonObject(0).getString("wal");
        // Waits up to 300 × 100 ms (30 s) until the archiver has archived the file that holds the
        // restore point. WAL file names have a fixed width, so the text comparison follows their
        // order.
        for (int i = 0; i < 300 && !sh("psql -X -d postgres -Atc \"select last_archived_wal >= '" + wal + "' from pg_stat_archiver\"").equals("t"); i++) {
            Thread.sleep(100);
        }

        // Verifying both stanzas fails, and the only error is reported under segment id 0.
        AdbmGrpcResponse both = verify(master, segment);
        assertThat(both.getSuccess()).isFalse();
        assertThat(both.getErrorList()).singleElement().satisfies(error -> {
            assertThat(error.getSegmentId()).isZero();
            assertThat(error.getMessage()).contains("restore point \"" + RESTORE_POINT + "\" not found");
        });

        // With the master alone, verification succeeds; the message is prefixed with the stanza
        // name, and stanzaList names that stanza.
        AdbmGrpcResponse found = verify(master);
        assertThat(found.getSuccess()).as(found.toString()).isTrue();
        JsonObject body = new JsonObject(found.getJsonBody());
        assertThat(body.getString("message")).startsWith("Stanza: adb-seg-1-tl1, message: ")
                .contains("restore point \"" + RESTORE_POINT + "\" found at LSN");
        assertThat(body.getJsonArray("stanzaList")).containsExactly("adb-seg-1-tl1");
    }

    @Test
    @Order(3)
    void restoreToTheRestorePointIntoAStoppedInstance() throws Exception {
        // The restore needs an empty target. The directory is recreated with owner-only access
        // because PostgreSQL refuses a data directory open to group or others.
        FileSystemUtils.deleteRecursively(SCRATCH);
        Files.createDirectories(SCRATCH, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        Headers oneDatabase = headers(-1);
        // Asking to include a database that is not in the backup fails, and the error names the
        // database in quotes.
        agent.startBinaryRestore(StartRestoreRequest.newBuilder().setHeaders(oneDatabase).setBackupConfigParam(configParam(2))
                .addSegmentBackupNames(SegmentBackupInfo.newBuilder().setStanza(master).setBackupName(incremental.get(-1).getLabel()))
                .setRestorePointName(RESTORE_POINT).setProcessCount(1).addDatabases("sales db").build());
        assertThat(awaitResponse(oneDatabase).getError(0).getMessage()).contains("database to include 'sales db' does not exist");

        Headers headers = headers(-1);
        // Process count 2 becomes --process-max=2, and the restore point becomes --type=name with
        // a quoted --target.
        agent.startBinaryRestore(StartRestoreRequest.newBuilder().setHeaders(headers).setBackupConfigParam(configParam(2))
                .addSegmentBackupNames(SegmentBackupInfo.newBuilder().setStanza(master).setBackupName(incremental.get(-1).getLabel()))
                .setRestorePointName(RESTORE_POINT).setProcessCount(2).build());
        AdbmGrpcResponse response = awaitResponse(headers, 120);

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        assertThat(response.getCommands(0).getCommand()).contains("--set='" + incremental.get(-1).getLabel() + "' --type=name --target='"
                + RESTORE_POINT + "' --force=n --process-max=2 restore;");
        // The restored directory is a data dir set up to recover up to the restore point, taking
        // WAL through archive-get from the master's stanza.
        assertThat(SCRATCH.resolve("PG_VERSION")).exists();
        assertThat(SCRATCH.resolve("recovery.signal")).exists();
        assertThat(Files.readAllLines(SCRATCH.resolve("postgresql.auto.conf")))
                .contains("recovery_target_name = '" + RESTORE_POINT + "'")
                .anyMatch(line -> line.startsWith("restore_command = '") && line.contains("--stanza=adb-seg-1-tl1 archive-get"));
    }

    @Test
    @Order(4)
    void terminateKillsARunningBackupThenStopsAndStartsItsStanza() throws Exception {
        Headers nothing = headers(-1);
        // A kill with nothing running fails with this exact message, which shows that no earlier
        // job was left running.
        agent.terminate(TerminateRequest.newBuilder().setHeaders(nothing).setKill(true).build());
        AdbmGrpcResponse none = awaitResponse(nothing);
        assertThat(none.getSuccess()).isFalse();
        assertThat(none.getError(0).getMessage()).isEqualTo("There are no running pgBackRest processes");

        Headers backup = headers(0);
        // Config 3 backs up without a fast checkpoint, so this backup stays running while it waits
        // and there is something to kill.
        StartBackupRequest waiting = StartBackupRequest.newBuilder().setHeaders(backup).setBackupConfigParam(configParam(3))
                .addStanza(segment).setBackupType(StartBackupRequest.BackupType.FULL).build();
        agent.startBinaryBackup(waiting);
        // The job's output file is named <operationId>_backup_<stanza>.out; the loop waits up to
        // 30 s for the line saying the backup waits for the next checkpoint.
        Path output = Path.of("target/test-data/process-files/pgbackrest", backup.getOperationId() + "_backup_adb-seg0-tl1.out");
        for (int i = 0; i < 300 && !(Files.exists(output) && Files.readString(output).contains("after the next regular checkpoint")); i++) {
            Thread.sleep(100);
        }

        // Same operation id with a new request id: the agent must refuse it while the first backup
        // of that stanza is still running.
        Headers overlapping = backup.toBuilder().setId(UUID.randomUUID().toString()).build();
        agent.startBinaryBackup(waiting.toBuilder().setHeaders(overlapping).build());
        assertThat(awaitResponse(overlapping).getError(0).getMessage())
                .isEqualTo("Operation startBinaryBackup with operationId " + backup.getOperationId() + " is already running for stanzas [adb-seg0-tl1]");

        Headers kill = headers(0);
        agent.terminate(TerminateRequest.newBuilder().setHeaders(kill).setKill(true).build());
        AdbmGrpcResponse killed = awaitResponse(kill);
        assertThat(killed.getSuccess()).as(killed.toString()).isTrue();
        // The key of the killed process has the same form as the output file's base name.
        assertThat(new JsonObject(killed.getJsonBody()).getString("message"))
                .isEqualTo("Killed pgBackRest processes: Process killed successfully for key: " + backup.getOperationId() + "_backup_adb-seg0-tl1");
        assertThat(killed.getCommands(0).getCommand()).startsWith("kill -9 ");
        // The killed backup still publishes its own response, a failure reported under segment id
        // 0.
        AdbmGrpcResponse killedBackup = awaitResponse(backup);
        assertThat(killedBackup.getSuccess()).isFalse();
        assertThat(killedBackup.getError(0).getSegmentId()).isZero();
        // Scans every OS process command line to confirm that the pgbackrest backup is really
        // gone, not just reported as killed.
        assertThat(segmentBackupRuns()).as("pgbackrest backup of adb-seg0-tl1 still runs").isFalse();

        Headers stop = headers(0);
        // A forced terminate for one stanza with config 3, after the kill.
        agent.terminate(TerminateRequest.newBuilder().setHeaders(stop).setForce(true).addStanza(segment)
                .setBackupConfigParam(configParam(3)).build());
        AdbmGrpcResponse stopped = awaitResponse(stop);
        assertThat(stopped.getSuccess()).as(stopped.toString()).isTrue();
        assertThat(new JsonObject(stopped.getJsonBody()).getString("message")).startsWith("Stanza: adb-seg0-tl1, message: ");
        // The regex keeps the last word before "; echo"; for example, a command ending
        // "--stanza=adb-seg0-tl1 start; echo ..." becomes "0 start". So only one start command was
        // run, for segment 0.
        assertThat(stopped.getCommandsList()).extracting(c -> c.getSegmentId() + " " + c.getCommand().replaceAll(".* (\\S+); echo .*", "$1"))
                .containsExactly("0 start");
    }

    @Test
    @Order(5)
    void cleanupExpiresNamedBackupsAndDeletesAndCreatesAgainAStanza() throws Exception {
        Headers headers = headers(-1, 0);
        // The segment is not deleted but has its incremental named for expiry; the master is
        // marked for deletion.
        agent.cleanupBackup(CleanupBackupRequest.newBuilder().setHeaders(headers)
                .addStanza(cleanUpStanza(segment, false)).addStanza(cleanUpStanza(master, true))
                .addSegmentBackup(SegmentBackup.newBuilder().setSegmentName("adb-seg0-tl1").addBackupName(incremental.get(0).getLabel()))
                .build());
        AdbmGrpcResponse response = awaitResponse(headers, 120);

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        // The master's stanza is stopped, deleted, started and created again, in that order,
        // before the segment's expire runs.
        assertThat(response.getCommandsList()).extracting(c -> c.getSegmentId() + " " + c.getCommand().replaceAll(".* (\\S+); echo .*", "$1"))
                .containsExactly("-1 stop", "-1 stanza-delete", "-1 start", "-1 stanza-create", "0 expire");
        // Only the named incremental is expired, and the full backup it was based on stays.
        assertThat(REPO.resolve("backup/adb-seg0-tl1/" + full.get(0).getLabel())).exists();
        assertThat(REPO.resolve("backup/adb-seg0-tl1/" + incremental.get(0).getLabel())).doesNotExist();
        // The recreated master stanza has a fresh backup.info but none of its old backups.
        assertThat(REPO.resolve("backup/adb-seg-1-tl1/backup.info")).exists();
        assertThat(REPO.resolve("backup/adb-seg-1-tl1/" + full.get(-1).getLabel())).doesNotExist();
    }

    private Map<Integer, BackupInfoDetail> backup(StartBackupRequest.BackupType type, boolean deltaAndResume) throws Exception {
        // One request covers both stanzas, so the response carries commands and details for
        // segment ids -1 and 0.
        Headers headers = headers(-1, 0);
        agent.startBinaryBackup(StartBackupRequest.newBuilder().setHeaders(headers).setBackupConfigParam(configParam(1))
                .addStanza(master).addStanza(segment).setBackupType(type).setDelta(deltaAndResume).setResume(deltaAndResume).build());
        AdbmGrpcResponse response = awaitResponse(headers, 300);

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        String options = deltaAndResume ? "--type=incr --delta --resume backup;" : "--type=full --no-resume backup;";
        // Only the backup commands are checked: exactly one per segment id, each with the expected
        // options.
        assertThat(response.getCommandsList()).filteredOn(c -> c.getCommand().contains(" backup;"))
                .extracting(c -> c.getSegmentId() + " " + c.getCommand().contains(options)).containsExactlyInAnyOrder("-1 true", "0 true");
        // Each backup is followed by an info command for each of the two stanzas.
        assertThat(response.getCommandsList()).filteredOn(c -> c.getCommand().contains(" info;")).hasSize(2);
        // toMap throws on a repeated key, so the test fails if the info returns two details for
        // the same segment id.
        return details(response).stream().collect(Collectors.toMap(BackupInfoDetail::getSegmentId, detail -> detail));
    }

    private static boolean segmentBackupRuns() {
        // commandLine() can be empty, for example for another user's processes, so those count as
        // not matching.
        return ProcessHandle.allProcesses().map(p -> p.info().commandLine().orElse(""))
                .anyMatch(line -> line.contains("--stanza=adb-seg0-tl1") && line.endsWith(" backup"));
    }

    private static List<BackupInfoDetail> details(AdbmGrpcResponse response) {
        // The JSON body is mapped onto BackupInfoResponse to read its list of details.
        return new JsonObject(response.getJsonBody()).mapTo(BackupInfoResponse.class).getBackupInfoDetails();
    }

    private AdbmGrpcResponse verify(Stanza... stanzas) throws Exception {
        Headers headers = headers(-1, 0);
        VerifyRestorePointRequest.Builder request = VerifyRestorePointRequest.newBuilder().setHeaders(headers)
                .setBackupConfigParam(configParam(1)).setRestorePointName(RESTORE_POINT);
        for (Stanza stanza : stanzas) {
            // Each stanza is paired with its own incremental label by segment id, so this needs
            // test 1 to have run.
            request.addSegmentBackupNames(SegmentBackupInfo.newBuilder().setStanza(stanza)
                    .setBackupName(incremental.get(stanza.getSegmentId()).getLabel()));
        }
        agent.verifyRestorePoint(request.build());
        return awaitResponse(headers, 120);
    }

    private static GetBackupInfoStanza infoStanza(Stanza stanza) {
        // Uses the "adb-seg" prefix with config 1, which produces stanza names such as
        // adb-seg0-tl1.
        return GetBackupInfoStanza.newBuilder().setName(stanza.getName()).setSegmentId(stanza.getSegmentId())
                .setPrefix("adb-seg").setBackupConfigParam(configParam(1)).build();
    }

    private static CleanUpStanza cleanUpStanza(Stanza stanza, boolean needDelete) {
        // Timeline 1 matches the tl1 in the stanza names created under config 1.
        return CleanUpStanza.newBuilder().setName(stanza.getName()).setSegmentId(stanza.getSegmentId()).setTimelineId(1)
                .setNeedDelete(needDelete).setBackupConfigParam(configParam(1)).build();
    }
}
