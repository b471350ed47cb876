/*
 * Provides the shared fixtures for the pgBackRest handler tests: stanzas for the master and
 * segment 0 read from gp_segment_configuration, request builders, and a shell runner. Before a
 * test class runs, linkArchiveConfig repoints the config link named in archive_command to
 * ROOT/pgbackrest.conf. restoreArchiveConfig puts the earlier target back afterwards, so the two
 * hooks work as a pair around each class. The static master and segment fields are set only in
 * linkArchiveConfig, so subclasses may read them only from their tests.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupCompressionOption;
import ADBM.agent.BackupCompressionType;
import ADBM.agent.BackupConfigParam;
import ADBM.agent.BackupGeneralOption;
import ADBM.agent.BackupLogLevelOption;
import ADBM.agent.BackupRepositoryOption;
import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupRunOption;
import ADBM.agent.BackupTimeoutOption;
import ADBM.agent.BundleLimitUnit;
import ADBM.agent.SizeUnit;
import ADBM.agent.Stanza;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The cluster stand-in archives its WAL through the config link named in archive_command (the
 * agent's link in a run). The tests keep the agent's configs under target/, so for the length of a
 * class that link points at the agent's test link, and the repository is under target/ too.
 */
abstract class PgBackRestTestBase extends AgentTest {
    /**
     * Both paths are made absolute because they are written into config lines and commands that
     * tests compare as exact strings.
     */
    static final Path ROOT = Paths.get("target/test-data/pgbackrest").toAbsolutePath();
    static final Path REPO = Paths.get("target/test-data/pgbackrest-repo").toAbsolutePath();
    static Stanza master;
    static Stanza segment;
    private static Path archiveLink;
    private static Path previousTarget;

    @BeforeAll
    static void linkArchiveConfig() throws Exception {
        // Only primaries with content -1 and 0 are queried, ordered by content, so rows[0] is the
        // master and rows[1] is segment 0. Flag -A with -t gives bare "content|datadir|port" rows,
        // and -X skips psqlrc.
        String[] rows = sh("psql -X -d postgres -Atc \"select content, datadir, port from gp_segment_configuration"
                + " where role = 'p' and content in (-1, 0) order by content\"").split("\n");
        master = stanza(rows[0].split("\\|"));
        segment = stanza(rows[1].split("\\|"));
        // The link path is taken from the --config= option in archive_command. If that option is
        // missing, class setup fails.
        Matcher config = Pattern.compile("--config=(\\S+)").matcher(sh("psql -X -d postgres -Atc 'show archive_command'"));
        assertThat(config.find()).isTrue();
        archiveLink = Paths.get(config.group(1));
        // previousTarget stays null when the path is not a symlink. In that case
        // restoreArchiveConfig leaves nothing at the path.
        previousTarget = Files.isSymbolicLink(archiveLink) ? Files.readSymbolicLink(archiveLink) : null;
        // The existing entry is deleted first because createSymbolicLink fails if the path already
        // exists.
        Files.deleteIfExists(archiveLink);
        Files.createSymbolicLink(archiveLink, ROOT.resolve("pgbackrest.conf"));
    }

    @AfterAll
    static void restoreArchiveConfig() throws Exception {
        Files.deleteIfExists(archiveLink);
        if (previousTarget != null) {
            Files.createSymbolicLink(archiveLink, previousTarget);
        }
    }

    /**
     * The row order is content, datadir, port. The name is built from content, so content -1 gives
     * "adb-seg-1-tl1" and content 0 gives "adb-seg0-tl1".
     */
    private static Stanza stanza(String[] row) {
        return Stanza.newBuilder().setName("adb-seg" + row[0] + "-tl1").setSegmentId(Integer.parseInt(row[0]))
                .setDataPath(row[1]).setPort(Integer.parseInt(row[2])).setRole("p").build();
    }

    static Stanza stanza(Stanza stanza, String dataPath) {
        return stanza.toBuilder().setDataPath(dataPath).build();
    }

    /**
     * The repo hash follows the id, so backupConfigId 1 gives "repo-1".
     */
    static BackupConfigParam configParam(int backupConfigId) {
        return BackupConfigParam.newBuilder().setBackupConfigId(backupConfigId).setRepoHash("repo-" + backupConfigId).build();
    }

    /**
     * A config of a posix repository under target/ with the given console log level and start-fast.
     */
    static ApplyBackupConfigRequest config(Headers headers, int backupConfigId, BackupLogLevelOption.LogLevel consoleLevel,
                                           String fastStart, Stanza... stanzas) {
        // PgBackRestConfigTest checks the converted form of these values in the written file, so
        // changing a value here changes what those assertions must expect.
        return ApplyBackupConfigRequest.newBuilder()
                .setHeaders(headers)
                .setBackupConfigParam(configParam(backupConfigId))
                .addAllStanza(Arrays.asList(stanzas))
                .setRepositoryOps(BackupRepositoryOption.newBuilder()
                        .setStorage(BackupRepositoryStorage.newBuilder()
                                .setStorageType(BackupRepositoryStorage.BackupStorageType.POSIX)
                                .addStorageConfig(BackupRepositoryStorageConfigParam.newBuilder().setName("path").setValue(REPO.toString())))
                        .setExcludePath("log/")
                        .setArchiveTimeout(60000))
                .addTimeoutOps(BackupTimeoutOption.newBuilder().setTimeoutType(BackupTimeoutOption.TimeoutType.DB).setTimeoutMs(60000))
                .addTimeoutOps(BackupTimeoutOption.newBuilder().setTimeoutType(BackupTimeoutOption.TimeoutType.PROTOCOL).setTimeoutMs(90000))
                .setCompressionOps(BackupCompressionOption.newBuilder().setCompressionType(BackupCompressionType.LZ4)
                        .setLevel(1).setBufferSize(1).setBufferSizeUnit(SizeUnit.MiB).setProcessMax(2))
                .setGeneralOps(BackupGeneralOption.newBuilder().setFullNum(2).setDiffNum(1)
                        .setBundleLimit(2).setBundleLimitUnit(BundleLimitUnit.LMiB)
                        .setBundleSize(20).setBundleSizeUnit(SizeUnit.MiB)
                        .setConsoleLogLevel(BackupLogLevelOption.newBuilder().setLogLevel(consoleLevel))
                        .setFileLogLevel(BackupLogLevelOption.newBuilder().setLogLevel(BackupLogLevelOption.LogLevel.OFF))
                        .setFileLogPath(ROOT.resolve("log").toString()))
                .setRunOps(BackupRunOption.newBuilder().setFastStart(fastStart))
                .build();
    }

    /**
     * Builds the usual headers for the given segments, then overrides only the timeline. The
     * config file path depends on that timeline.
     */
    static Headers headersOnTimeline(int timelineId, int... segmentIds) {
        return headers(segmentIds).toBuilder().setTimelineId(timelineId).build();
    }

    /**
     * Runs a command as the agent does (a login shell of the test's user) and gives its output.
     */
    static String sh(String command) throws Exception {
        // stderr is merged into stdout, so psql errors become part of the assertion message.
        Process process = new ProcessBuilder("/bin/bash", "-l", "-c", command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child process while
        // the test waits for it to exit.
        String out = new String(process.getInputStream().readAllBytes());
        assertThat(process.waitFor()).as(out).isZero();
        // Trimming drops the trailing newline so that split("\n") gives no empty last row.
        return out.trim();
    }
}
