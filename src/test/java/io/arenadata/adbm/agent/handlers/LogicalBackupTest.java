/*
 * Exercises the agent's logical backup jobs against a live cluster. Before each test, a uniquely
 * named database with a 50-row table t is created and the master and segment stanzas are read from
 * the cluster. Tests register what they create in databases, backupNames and repoConfigId. After
 * each test, those databases are dropped, those backups' history rows are deleted, and the plugin
 * config and DDBoost folders are removed. Backup names are gpbackup timestamps (YYYYMMDDHHMMSS),
 * and backups are stored under a folder named by their first eight characters.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.DDboostPluginConfigParam;
import ADBM.agent.DeleteLogicalBackupInfo;
import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.LogicalBackupConfigParam;
import ADBM.agent.LogicalBackupRepoType;
import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRepoConfigParameter;
import ADBM.agent.LogicalRestoreConfigParam;
import ADBM.agent.LogicalRestoreRequest;
import ADBM.agent.S3PluginConfigParam;
import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.arenadata.adbm.agent.AgentTest;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Logical backups of a database of the master with the gpbackup/gprestore stand-ins, to a posix
 * repository under target/ and to the DDBoost stand-in's storage.
 */
class LogicalBackupTest extends AgentTest {
    /**
     * Made absolute so that the repository path sent in requests does not depend on the agent's
     * working directory.
     */
    private static final Path REPO = Paths.get("target/test-data/gpbackup-repo").toAbsolutePath();
    /**
     * Ordered by i, so the rows of two databases can be compared as text.
     */
    private static final String TABLE_ROWS = "psql -XAt -d %s -c 'select * from t order by i'";

    /**
     * Up to 40 random bits in base 36 (at most 8 characters) keep database names and folders
     * distinct between tests and runs.
     */
    private final String suffix = Long.toString(ThreadLocalRandom.current().nextLong(1L << 40), 36);
    private final String db = "gpb_src_" + suffix;
    /**
     * A random id from 100000 to 199999, so each test's plugin config folder is its own.
     */
    private final int repoConfigId = 100000 + ThreadLocalRandom.current().nextInt(100000);
    /**
     * Mutable because the restore test adds its target database for cleanup.
     */
    private final List<String> databases = new ArrayList<>(List.of(db));
    private final List<String> backupNames = new ArrayList<>();
    private Stanza master;
    private Stanza segment;

    @BeforeEach
    void createDatabase() throws Exception {
        sh("createdb " + db + " && psql -d " + db
                + " -c 'create table t(i int, s text); insert into t select g, md5(g::text) from generate_series(1, 50) g'");
        // The master's data dir comes from the environment, and segment 0's from
        // gp_segment_configuration.
        master = stanza(-1, sh("echo $MASTER_DATA_DIRECTORY"));
        segment = stanza(0, sh("psql -XAt -d postgres -c 'select datadir from gp_segment_configuration where content = 0'"));
    }

    @AfterEach
    void dropDatabases() throws Exception {
        for (String name : databases) {
            sh("dropdb --if-exists " + name);
        }
        for (String name : backupNames) {
            // SQLite keeps foreign keys off unless the connection turns them on, so this makes the
            // constraints on the rows deleted from backups take effect.
            sh("sqlite3 $MASTER_DATA_DIRECTORY/gpbackup_history.db \"PRAGMA foreign_keys = ON; delete from backups where timestamp = '" + name + "'\"");
        }
        // sh fails on a non-zero exit, so stderr is discarded and the command ends in true;
        // cleanup then passes even when folders are already gone. find removes backup folders left
        // empty.
        sh("rm -rf $PATH_ARENADATA_CONFIGS/logical_backup_conf/" + repoConfigId + " ~/ddboost/adbm-test/" + suffix + "; find "
                + master.getDataPath() + "/backups " + segment.getDataPath() + "/backups -type d -empty -delete 2>/dev/null; true");
    }

    @Test
    void backupToPosixRepositoryWritesFoldersReportAndHistory() throws Exception {
        JsonObject info = backup(posix());
        String name = info.getString("backupName");

        assertThat(info.getString("version")).isEqualTo("1.30.5");
        // The backup info carries the report text, which names the backup and the database.
        assertThat(info.getString("report")).contains("Backup Report", name, db);
        assertThat(backupDir("gpseg-1", name).resolve("gpbackup_" + name + "_report")).exists();
        assertThat(backupDir("gpseg0", name)).isDirectory();
        // One history row records the backup.
        assertThat(history("backups", name)).isEqualTo("1");
    }

    @Test
    void restoreIntoNewDatabaseGivesTheSameRows() throws Exception {
        String name = backup(posix()).getString("backupName");
        String target = "gpb_dst_" + suffix;
        databases.add(target);

        Headers headers = headers(-1);
        agent.logicalRestore(LogicalRestoreRequest.newBuilder().setHeaders(headers).addStanza(master)
                .setBackupName(name).setRepoConfigParam(posix())
                .setRestoreConfigParam(LogicalRestoreConfigParam.newBuilder().setIsCreateDb(true).setRedirectDb(target))
                .build());

        assertThat(awaitResponse(headers).getSuccess()).isTrue();
        // The restored rows equal the source's, and "50|" shows that the last row of the 50 is
        // present.
        assertThat(sh(String.format(TABLE_ROWS, target))).isEqualTo(sh(String.format(TABLE_ROWS, db))).contains("50|");
    }

    @Test
    void deleteRemovesFoldersPluginFilesAndHistory() throws Exception {
        String posixName = backup(posix()).getString("backupName");
        // An empty executable path makes the agent use its default plugin, as
        // savePluginConfigsWritesTheirYaml shows.
        assertThat(saveDdboostConfig("").getSuccess()).isTrue();
        JsonObject ddsInfo = backup(LogicalRepoConfigParameter.newBuilder()
                .setRepoType(LogicalBackupRepoType.dds).setRepoConfigId(repoConfigId).build());
        String ddsName = ddsInfo.getString("backupName");
        // DDBoost storage lives under the home directory: the directory set to suffix, then
        // backups/<date>/<name>.
        Path ddsStorage = Paths.get(sh("echo ~/ddboost/adbm-test/" + suffix + "/backups/" + ddsName.substring(0, 8) + "/" + ddsName));
        assertThat(ddsInfo.getString("report")).contains("Backup Report", ddsName);
        assertThat(ddsStorage.resolve("gpbackup_" + ddsName + "_report")).exists();
        assertThat(history("include_relations", posixName)).isEqualTo("1");

        Headers headers = headers(-1, 0);
        // One delete request covers the posix and the DDBoost backup on both the master and the
        // segment.
        agent.deleteLogicalBackup(DeleteLogicalBackupRequest.newBuilder().setHeaders(headers)
                .addStanza(master).addStanza(segment)
                .addBackupsInfo(DeleteLogicalBackupInfo.newBuilder().setBackupName(posixName)
                        .setRepoType(LogicalBackupRepoType.posix).setRepoPath(REPO.toString()))
                .addBackupsInfo(DeleteLogicalBackupInfo.newBuilder().setBackupName(ddsName)
                        .setRepoType(LogicalBackupRepoType.dds).setRepoConfigId(repoConfigId))
                .build());

        assertThat(awaitResponse(headers).getSuccess()).isTrue();
        assertThat(backupDir("gpseg-1", posixName)).doesNotExist();
        assertThat(backupDir("gpseg0", posixName)).doesNotExist();
        // The DDBoost backup also leaves folders under each data dir's backups, which the delete
        // must remove.
        assertThat(Paths.get(master.getDataPath(), "backups", ddsName.substring(0, 8), ddsName)).doesNotExist();
        assertThat(Paths.get(segment.getDataPath(), "backups", ddsName.substring(0, 8), ddsName)).doesNotExist();
        assertThat(ddsStorage).doesNotExist();
        assertThat(history("backups", posixName)).isEqualTo("0");
        assertThat(history("backups", ddsName)).isEqualTo("0");
        // The backup's relation rows go along with its history row.
        assertThat(history("include_relations", posixName)).isEqualTo("0");
    }

    @Test
    void unknownBackupNameFailsRestoreAndDelete() throws Exception {
        Headers restore = headers(-1);
        // Both requests start before either response is awaited, so the restore and the delete run
        // at the same time.
        agent.logicalRestore(LogicalRestoreRequest.newBuilder().setHeaders(restore).addStanza(master)
                .setBackupName("20000101000000").setRepoConfigParam(posix())
                .setRestoreConfigParam(LogicalRestoreConfigParam.newBuilder().setIsCreateDb(true).setRedirectDb("gpb_none_" + suffix))
                .build());
        Headers delete = headers(-1);
        agent.deleteLogicalBackup(DeleteLogicalBackupRequest.newBuilder().setHeaders(delete).addStanza(master)
                .addBackupsInfo(DeleteLogicalBackupInfo.newBuilder().setBackupName("20000101000000")
                        .setRepoType(LogicalBackupRepoType.posix).setRepoPath(REPO.toString()))
                .build());

        AdbmGrpcResponse restoreResponse = awaitResponse(restore);
        assertThat(restoreResponse.getSuccess()).isFalse();
        // Restore fails on the unknown timestamp, while delete fails because no folder exists for
        // it.
        assertThat(restoreResponse.getError(0).getMessage()).contains("20000101000000 was not found");
        AdbmGrpcResponse deleteResponse = awaitResponse(delete);
        assertThat(deleteResponse.getSuccess()).isFalse();
        assertThat(deleteResponse.getError(0).getMessage()).contains("Gpbackup dir does not exist");
    }

    @Test
    void savePluginConfigsWritesTheirYaml() throws Exception {
        Headers headers = headers(-1);
        agent.saveS3PluginConfig(SaveS3PluginConfigRequest.newBuilder().setHeaders(headers).setRepoConfigId(repoConfigId)
                .setConfig(S3PluginConfigParam.newBuilder().setEndpoint("https://127.0.0.1:9443").setKey("k").setSecret("s")
                        .setBucket("b").setFolder("/f/g").setRegion("r"))
                .build());
        AdbmGrpcResponse s3 = awaitResponse(headers);
        AdbmGrpcResponse dds = saveDdboostConfig("");

        assertThat(s3.getSuccess()).isTrue();
        // The recorded command shows the repo config id but no key or secret lines.
        assertThat(s3.getCommands(0).getCommand()).contains("repo_config_id: " + repoConfigId).doesNotContain("key:", "secret:");
        JsonNode s3Yaml = yaml(new JsonObject(s3.getJsonBody()).getString("configPath"));
        assertThat(s3Yaml.get("executablepath").asText()).endsWith("stubs/cluster/plugins/gpbackup_s3_plugin");
        // The leading slash is dropped from the folder, and encryption is written as "on" even
        // though the request did not set it.
        assertThat(s3Yaml.get("options")).isEqualTo(new ObjectMapper().readTree("{\"endpoint\":\"https://127.0.0.1:9443\","
                + "\"aws_access_key_id\":\"k\",\"aws_secret_access_key\":\"s\",\"bucket\":\"b\",\"folder\":\"f/g\","
                + "\"region\":\"r\",\"encryption\":\"on\"}"));
        assertThat(dds.getSuccess()).isTrue();
        JsonNode ddsYaml = yaml(new JsonObject(dds.getJsonBody()).getString("configPath"));
        assertThat(ddsYaml.get("executablepath").asText()).endsWith("stubs/cluster/plugins/adb_ddp_plugin");
        assertThat(ddsYaml.get("options").get("storage_unit").asText()).isEqualTo("adbm-test");
        // The password goes into the YAML file but never into the recorded command.
        assertThat(ddsYaml.get("options").get("password").asText()).isEqualTo("secret");
        assertThat(dds.getCommands(0).getCommand()).doesNotContain("secret");
    }

    @Test
    void saveFailsWithoutThePluginExecutable() throws Exception {
        Headers headers = headers(-1);
        // A custom executable path that does not exist has to be rejected before any config is
        // written.
        agent.saveS3PluginConfig(SaveS3PluginConfigRequest.newBuilder().setHeaders(headers).setRepoConfigId(repoConfigId)
                .setConfig(S3PluginConfigParam.newBuilder().setExecutablePath("/nonexistent/gpbackup_s3_plugin").setFolder("f"))
                .build());
        AdbmGrpcResponse s3 = awaitResponse(headers);
        AdbmGrpcResponse dds = saveDdboostConfig("/nonexistent/adb_ddp_plugin");

        assertThat(s3.getSuccess()).isFalse();
        assertThat(s3.getError(0).getMessage()).contains("S3 plugin does not exist in the path: /nonexistent/gpbackup_s3_plugin");
        assertThat(dds.getSuccess()).isFalse();
        assertThat(dds.getError(0).getMessage()).contains("DDBoost plugin does not exist in the path: /nonexistent/adb_ddp_plugin");
        Path configDir = Paths.get(sh("echo $PATH_ARENADATA_CONFIGS/logical_backup_conf/" + repoConfigId));
        // Neither failed save leaves a YAML file behind.
        assertThat(configDir.resolve("s3_plugin_config.yaml")).doesNotExist();
        assertThat(configDir.resolve("dds_plugin_config.yaml")).doesNotExist();
    }

    private JsonObject backup(LogicalRepoConfigParameter repo) throws Exception {
        Headers headers = headers(-1);
        // Only public.t is included; the backup runs on the master stanza.
        agent.logicalBackup(LogicalBackupRequest.newBuilder().setHeaders(headers).addStanza(master)
                .setDbName(db).setRepoConfigParam(repo)
                .setBackupConfigParam(LogicalBackupConfigParam.newBuilder().addIncludeTables("public.t")).build());
        AdbmGrpcResponse response = awaitResponse(headers);
        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        JsonObject info = new JsonObject(response.getJsonBody());
        // Recorded so that dropDatabases deletes the backup's history row.
        backupNames.add(info.getString("backupName"));
        return info;
    }

    private AdbmGrpcResponse saveDdboostConfig(String executablePath) throws Exception {
        Headers headers = headers(-1);
        // A fixed password lets the DDBoost test check that it reaches the YAML but not the
        // command.
        agent.saveDDboostPluginConfig(SaveDDboostPluginConfigRequest.newBuilder().setHeaders(headers).setRepoConfigId(repoConfigId)
                .setConfig(DDboostPluginConfigParam.newBuilder().setExecutablePath(executablePath).setHostname("dd.local")
                        .setUsername("u").setPassword("secret").setStorageUnit("adbm-test").setDirectory(suffix))
                .build());
        return awaitResponse(headers);
    }

    private LogicalRepoConfigParameter posix() {
        return LogicalRepoConfigParameter.newBuilder().setRepoType(LogicalBackupRepoType.posix).setRepoPath(REPO.toString()).build();
    }

    private static Stanza stanza(int segmentId, String dataPath) {
        return Stanza.newBuilder().setSegmentId(segmentId).setRole("p").setDataPath(dataPath).build();
    }

    private static Path backupDir(String segment, String name) {
        // Example: backup 20000101000000 of gpseg0 lies under
        // REPO/gpseg0/backups/20000101/20000101000000.
        return REPO.resolve(segment).resolve("backups").resolve(name.substring(0, 8)).resolve(name);
    }

    private static String history(String table, String name) throws Exception {
        // sqlite3 prints the count as text, so callers compare it with "0" or "1".
        return sh("sqlite3 $MASTER_DATA_DIRECTORY/gpbackup_history.db \"select count(*) from " + table + " where timestamp = '" + name + "'\"");
    }

    private static JsonNode yaml(String path) throws Exception {
        return new ObjectMapper(new YAMLFactory()).readTree(new File(path));
    }

    private static String sh(String command) throws Exception {
        // -l runs a login shell, which reads the profile files, so environment set there is
        // visible to the commands. stderr is merged so that a failure's message shows it.
        Process process = new ProcessBuilder("/bin/bash", "-l", "-c", command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Any non-zero exit fails the calling test, with the command and its output in the
        // message.
        assertThat(process.waitFor()).as(command + ": " + out).isZero();
        return out;
    }
}
