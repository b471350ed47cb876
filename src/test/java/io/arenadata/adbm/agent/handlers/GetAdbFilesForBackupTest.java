/*
 * Checks the lists of config files to back up: the built-in defaults when the YAML file is absent,
 * and exactly the file's lists when it is present.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.EmptyRequest;
import ADBM.agent.GetAdbConfigFilesForBackupResponse;

import io.arenadata.adbm.agent.AgentTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GetAdbFilesForBackupTest extends AgentTest {
    /**
     * The location the agent reads the lists from in these tests, relative to the working
     * directory.
     */
    private final Path filesList = Paths.get("target/test-data/adb_files_for_backup.yaml");

    @AfterEach
    void removeFilesList() throws Exception {
        // Removed after each test because the default-list test relies on the file being absent,
        // and test order is not fixed.
        Files.deleteIfExists(filesList);
    }

    @Test
    void returnsDefaultListsWithoutFilesList() {
        GetAdbConfigFilesForBackupResponse response = agent.getAdbFilesForBackup(EmptyRequest.getDefaultInstance());

        // With no file, the defaults are returned.
        assertThat(response.getOnMasterList()).contains("pg_hba.conf", "postgresql.conf");
        assertThat(response.getOnPrimarySegmentsList()).contains("pg_hba.conf");
        assertThat(response.getOnMirrorSegmentsList()).contains("postgresql.auto.conf");
    }

    @Test
    void returnsListsOfTheFilesList() throws Exception {
        Files.createDirectories(filesList.getParent());
        // An empty list in the file gives an empty response list rather than the defaults.
        Files.writeString(filesList, "on-master: [a.conf, b.conf]\non-primary-segments: [c.conf]\non-mirror-segments: []\n");

        GetAdbConfigFilesForBackupResponse response = agent.getAdbFilesForBackup(EmptyRequest.getDefaultInstance());

        assertThat(response.getOnMasterList()).containsExactlyInAnyOrder("a.conf", "b.conf");
        assertThat(response.getOnPrimarySegmentsList()).containsExactly("c.conf");
        assertThat(response.getOnMirrorSegmentsList()).isEmpty();
    }
}
