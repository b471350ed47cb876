/*
 * Drives the agent's pgBackRest handlers against the running cluster, then checks the files left
 * under ROOT and REPO and the commands and errors the agent reports. Each test builds a request
 * from the PgBackRestTestBase fixtures, sends it with fresh headers, and waits for the response
 * that carries those same headers. Config files are written to pgbackrest_conf, in one folder per
 * timeline and then one per backup config id, and the active file is reached through the LINK
 * symlink. All tests share the on-disk state under ROOT, so some first delete a folder or replace
 * a link to start from a known state.
 */
package io.arenadata.adbm.agent.handlers;

import static ADBM.agent.BackupLogLevelOption.LogLevel.WARN;
import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

class PgBackRestConfigTest extends PgBackRestTestBase {
    /**
     * PgBackRestTestBase points the cluster's archive_command config at this same path for the
     * whole class. So while these tests run, WAL archiving uses whichever config LINK currently
     * targets.
     */
    private static final Path LINK = ROOT.resolve("pgbackrest.conf");

    /**
     * At console level warn a successful stanza-create or check prints nothing but the exit code
     * marker.
     */
    @Test
    void applyConfigWritesAndLinksTheConfigThenCreatesAndChecksTheStanzas() throws Exception {
        // The headers name the master (-1) and segment 0, and the response is matched by these
        // headers. The stanza-create and check steps run for both stanzas, and this call is also
        // given a larger wait argument.
        Headers headers = headers(-1, 0);
        agent.applyConfig(config(headers, 1, WARN, "y", master, segment));
        AdbmGrpcResponse response = awaitResponse(headers, 120);

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        Path file = ROOT.resolve("pgbackrest_conf/1/1/pgbackrest.conf");
        assertThat(Files.readSymbolicLink(LINK)).isEqualTo(file);
        // Request values are converted into pgBackRest option lines. The 60000 ms and 90000 ms
        // timeouts become "60.0" and "90.0", a bundle limit of 2 with unit LMiB becomes "2MiB",
        // console level WARN becomes "warn", and fastStart "y" becomes start-fast=y. Each stanza
        // becomes a section holding its data path and port.
        assertThat(Files.readAllLines(file)).contains("repo1-type=posix", "repo1-path=" + REPO, "repo1-bundle-limit=2MiB",
                "repo1-bundle-size=20MiB", "buffer-size=1MiB", "compress-type=lz4", "db-timeout=60.0", "protocol-timeout=90.0",
                "exclude=log/", "archive-timeout=60.0", "log-level-console=warn", "start-fast=y", "lock-path=/tmp/adbm/1",
                "[adb-seg-1-tl1]", "pg1-path=" + master.getDataPath(), "pg1-port=" + master.getPort(),
                "[adb-seg0-tl1]", "pg1-path=" + segment.getDataPath(), "pg1-port=" + segment.getPort());
        // A command of the form "... stanza-create; echo ..." is cut down to the last word before
        // "; echo". Commands without that shape, such as the file and link messages, pass through
        // unchanged. Order is not checked because commands from the two segments are collected
        // together.
        assertThat(response.getCommandsList())
                .extracting(c -> c.getSegmentId() + " " + c.getCommand().replaceAll(".* (\\S+); echo .*", "$1"))
                .containsExactlyInAnyOrder("-1 create pgbackrest config: " + file, "-1 create symbolic link to pgbackrest config: " + LINK,
                        "-1 stanza-create", "-1 check", "0 stanza-create", "0 check");
        // archive.info for segment 0's stanza and backup.info for the master's stanza show that
        // stanza-create wrote the repository for both stanzas.
        assertThat(REPO.resolve("archive/adb-seg0-tl1/archive.info")).exists();
        assertThat(REPO.resolve("backup/adb-seg-1-tl1/backup.info")).exists();
    }

    @Test
    void applyConfigReportsAFailingStanzaUnderItsSegment() throws Exception {
        // Segment 7 is listed in the headers so that the extra stanza's failure can be reported
        // under its own id.
        Headers headers = headers(-1, 0, 7);
        // This is a copy of segment 0's stanza, renamed to adb-seg7-tl1 and pointed at a data path
        // that does not exist. Only this stanza is expected to fail.
        Stanza wrong = stanza(segment, ROOT.resolve("nowhere").toString()).toBuilder().setName("adb-seg7-tl1").setSegmentId(7).build();
        agent.applyConfig(config(headers, 1, WARN, "y", master, segment, wrong));
        AdbmGrpcResponse response = awaitResponse(headers, 120);

        assertThat(response.getSuccess()).isFalse();
        // Exactly one error is allowed, so the master and segment 0 stanzas must still pass. Only
        // the pgBackRest error tag is checked, not the full message.
        assertThat(response.getErrorList()).singleElement().satisfies(error -> {
            assertThat(error.getSegmentId()).isEqualTo(7);
            assertThat(error.getMessage()).contains("ERROR: [056]");
        });
    }

    /**
     * The actual config is linked as a file of its own timeline, not of the outer request's, and
     * a link whose file is gone is replaced.
     */
    @Test
    void createConfigFilesWritesTheMissingOnesAndLinksTheActualOne() throws Exception {
        // Deleting timeline 2's folder makes both configs missing. LINK is then replaced by a
        // dangling link to gone.conf, so the agent has to notice that the link's file is gone and
        // replace the link.
        FileSystemUtils.deleteRecursively(ROOT.resolve("pgbackrest_conf/2"));
        Files.deleteIfExists(LINK);
        Files.createSymbolicLink(LINK, ROOT.resolve("gone.conf"));
        Headers headers = headers(-1);
        // Config 6 differs from config 5 only in start-fast "n" and a cleared exclude path. Its
        // file must therefore have no exclude line.
        ApplyBackupConfigRequest.Builder withoutExclude = config(headersOnTimeline(2, -1), 6, WARN, "n", master, segment).toBuilder();
        withoutExclude.getRepositoryOpsBuilder().clearExcludePath();
        // The outer headers stay on the default timeline, while each inner config carries timeline
        // 2. The expected paths under pgbackrest_conf/2 show that the inner timeline decides where
        // files go.
        CreateBackupConfigFilesRequest request = CreateBackupConfigFilesRequest.newBuilder().setHeaders(headers)
                .setActualBackupConfigId(5)
                .addBackupConfigRequests(config(headersOnTimeline(2, -1), 5, WARN, "y", master, segment))
                .addBackupConfigRequests(withoutExclude)
                .build();
        agent.createPgBackRestConfigFiles(request);
        AdbmGrpcResponse response = awaitResponse(headers);

        Path actual = ROOT.resolve("pgbackrest_conf/2/5/pgbackrest.conf");
        Path other = ROOT.resolve("pgbackrest_conf/2/6/pgbackrest.conf");
        // containsExactly fixes the order: the actual config is written and linked before the
        // other config is written.
        assertThat(response.getCommandsList()).extracting(AdbmGrpcCommand::getCommand).containsExactly(
                "create pgbackrest config: " + actual, "create symbolic link to pgbackrest config: " + LINK,
                "create pgbackrest config: " + other);
        assertThat(Files.readSymbolicLink(LINK)).isEqualTo(actual);
        assertThat(Files.readAllLines(other)).contains("start-fast=n", "archive-timeout=60.0", "[adb-seg0-tl1]")
                .doesNotContain("exclude=log/");

        // The same request is sent again with new headers. Both files now exist and LINK already
        // targets the actual one, so the expected result is success with no commands.
        Headers again = headers(-1);
        agent.createPgBackRestConfigFiles(request.toBuilder().setHeaders(again).build());
        AdbmGrpcResponse second = awaitResponse(again);
        assertThat(second.getSuccess()).isTrue();
        assertThat(second.getCommandsList()).isEmpty();
    }

    @Test
    void createStreamConfigFileWritesAndLinksIt() throws Exception {
        Headers headers = headers(-1);
        // Stream id 3 selects stream_conf/3, and stream configs use their own link,
        // pgbackrest_stream.conf, not LINK.
        agent.createStreamPgBackRestConfigFile(CreateStreamConfigFileRequest.newBuilder().setHeaders(headers).setStreamId(3)
                .setStanzaPrefix("adb-seg").setBackupConfigRequest(config(headers, 1, WARN, "y", master, segment)).build());
        AdbmGrpcResponse response = awaitResponse(headers);

        Path file = ROOT.resolve("stream_conf/3/pgbackrest.conf");
        Path link = ROOT.resolve("pgbackrest_stream.conf");
        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        assertThat(Files.readSymbolicLink(link)).isEqualTo(file);
        assertThat(Files.readAllLines(file)).contains("repo1-path=" + REPO, "[adb-seg0-tl1]");
        assertThat(response.getCommandsList()).extracting(AdbmGrpcCommand::getCommand).containsExactly(
                "create pgbackrest config: " + file, "create symbolic link to pgbackrest config: " + link);
    }

    @Test
    void createStreamConfigFileFailsWhenPgBackRestCannotReadTheRepository() throws Exception {
        Headers headers = headers(-1);
        // The storage type becomes S3 while the posix-style path parameter stays and no bucket is
        // given. pgBackRest rejects this, and the error is expected under the headers' segment,
        // -1.
        ApplyBackupConfigRequest.Builder s3WithoutBucket = config(headers, 1, WARN, "y", segment).toBuilder();
        s3WithoutBucket.getRepositoryOpsBuilder().getStorageBuilder().setStorageType(BackupRepositoryStorage.BackupStorageType.S3);
        agent.createStreamPgBackRestConfigFile(CreateStreamConfigFileRequest.newBuilder().setHeaders(headers).setStreamId(4)
                .setStanzaPrefix("adb-seg").setBackupConfigRequest(s3WithoutBucket).build());
        AdbmGrpcResponse response = awaitResponse(headers);

        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getSegmentId()).isEqualTo(-1);
        assertThat(response.getError(0).getMessage()).contains("requires option: repo1-s3-bucket");
    }

    /**
     * Files go to a folder named after the stanza beside the backup config's file; a restore with
     * cleanup removes that folder.
     */
    @Test
    void adbConfigFilesAreCopiedBesideTheConfigAndBack() throws Exception {
        // The data folder is a sibling of ROOT, so only the copies themselves land under ROOT.
        Path data = Files.createDirectories(ROOT.resolveSibling("adb-files/gpseg0"));
        Files.writeString(data.resolve("postgresql.conf"), "port = 6002");
        Files.writeString(data.resolve("pg_hba.conf"), "local all all trust");
        Stanza stanza = stanza(segment, data.toString());
        Headers headers = headers(0);
        // absent.conf does not exist in the data folder. The result must still be success, with
        // exactly two copy commands and no error for the missing file.
        agent.backupAdbConfigFiles(BackupAdbConfigFilesRequest.newBuilder().setHeaders(headers).addStanza(stanza)
                .addAllFiles(List.of("postgresql.conf", "pg_hba.conf", "absent.conf")).setBackupConfigParam(configParam(1)).build());
        AdbmGrpcResponse backup = awaitResponse(headers);

        // The saved folder is named after the stanza, adb-seg0-tl1, and sits beside config 1's
        // pgbackrest.conf.
        Path saved = ROOT.resolve("pgbackrest_conf/1/1/adb-seg0-tl1");
        assertThat(backup.getSuccess()).as(backup.toString()).isTrue();
        assertThat(backup.getCommandsList()).extracting(c -> c.getSegmentId() + " " + c.getCommand()).containsExactly(
                "0 copy " + data.resolve("postgresql.conf") + " " + saved.resolve("postgresql.conf"),
                "0 copy " + data.resolve("pg_hba.conf") + " " + saved.resolve("pg_hba.conf"));
        assertThat(saved.resolve("pg_hba.conf")).hasContent("local all all trust");

        // postgresql.conf is overwritten so that the restore has to bring back the saved "port =
        // 6002".
        Files.writeString(data.resolve("postgresql.conf"), "port = 1");
        Headers restoreHeaders = headers(0);
        // needCleanupFiles is true, so after copying back, the saved stanza folder must be
        // removed.
        agent.restoreAdbConfigFiles(RestoreAdbConfigFilesRequest.newBuilder().setHeaders(restoreHeaders).addStanza(stanza)
                .addFiles("postgresql.conf").setBackupConfigParam(configParam(1)).setNeedCleanupFiles(true).build());
        AdbmGrpcResponse restore = awaitResponse(restoreHeaders);

        assertThat(restore.getSuccess()).as(restore.toString()).isTrue();
        assertThat(data.resolve("postgresql.conf")).hasContent("port = 6002");
        assertThat(saved).doesNotExist();
    }

    @Test
    void adbConfigFileOutsideItsFolderIsAnErrorOfItsSegment() throws Exception {
        Headers headers = headers(0);
        // "../escape.conf" resolves outside the stanza's data path. It is rejected as an error of
        // segment 0 rather than copied.
        agent.backupAdbConfigFiles(BackupAdbConfigFilesRequest.newBuilder().setHeaders(headers)
                .addStanza(stanza(segment, ROOT.resolveSibling("adb-files/gpseg0").toString()))
                .addFiles("../escape.conf").setBackupConfigParam(configParam(1)).build());
        AdbmGrpcResponse response = awaitResponse(headers);

        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getErrorList()).singleElement().satisfies(error -> {
            assertThat(error.getSegmentId()).isZero();
            assertThat(error.getMessage()).contains("../escape.conf is outside of directory");
        });
    }
}
