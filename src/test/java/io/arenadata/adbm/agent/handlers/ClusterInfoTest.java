/*
 * Compares the cluster information the agent reports with what the host shows directly: the
 * segment configuration against the hostname command and the data dirs, and the server version and
 * start time read through SQL against those read through the cluster tools.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import ADBM.agent.AdbInfoRequest;
import ADBM.agent.AdbInfoResponse;
import ADBM.agent.CommandType;
import ADBM.agent.EmptyRequest;
import ADBM.agent.SegmentConfiguration;

import io.arenadata.adbm.agent.AgentTest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.assertj.core.data.Offset;
import org.junit.jupiter.api.Test;

class ClusterInfoTest extends AgentTest {

    @Test
    void segmentConfigurationListsTheClusterInstances() throws Exception {
        // The host name comes from the hostname command, so the assertion matches whatever host
        // the cluster was set up on.
        String host = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();

        List<SegmentConfiguration> instances = segmentConfigurations();

        // Two primary ("p"), up ("u") instances on this host: the master on 6000 and segment 0 on
        // 6002.
        assertThat(instances).extracting(SegmentConfiguration::getSegmentId, SegmentConfiguration::getPort,
                        SegmentConfiguration::getRole, SegmentConfiguration::getStatus, SegmentConfiguration::getHost)
                .containsExactlyInAnyOrder(tuple(-1, 6000, "p", "u", host),
                        tuple(0, 6002, "p", "u", host));
        // Each reported data dir has to be a real PostgreSQL data directory.
        assertThat(instances).allSatisfy(i -> assertThat(Paths.get(i.getDataDir(), "PG_VERSION")).exists());
    }

    @Test
    void versionBySqlAndByTheClusterToolsNameTheSameServer() throws Exception {
        AdbInfoResponse sql = agent.getAdbVersion(AdbInfoRequest.newBuilder().setType(CommandType.SQL).build());
        AdbInfoResponse bash = agent.getAdbVersion(AdbInfoRequest.newBuilder().setType(CommandType.BASH).build());

        // gppkg prints "gppkg version <what the server's version() has after "PostgreSQL ">"
        assertThat(bash.getVersion()).startsWith("gppkg version ");
        // For example, if the tools print "gppkg version X", then the SQL version must start with
        // "PostgreSQL X".
        assertThat(sql.getVersion()).startsWith("PostgreSQL " + bash.getVersion().substring("gppkg version ".length()));
        // the master's start time, in ms, is the one its postmaster.pid holds (in s)
        String masterDir = segmentConfigurations().stream().filter(i -> i.getSegmentId() == -1).findFirst().get().getDataDir();
        // The third line of postmaster.pid (index 2) holds the postmaster start time in epoch
        // seconds.
        long pidFileStart = Long.parseLong(Files.readAllLines(Paths.get(masterDir, "postmaster.pid")).get(2));
        // The pid file's time is whole seconds, so a 2 s tolerance covers the rounding.
        assertThat(sql.getStartTime()).isCloseTo(pidFileStart * 1000, Offset.offset(2000L));
        // The BASH path leaves the start time unset, so it reads as zero.
        assertThat(bash.getStartTime()).isZero();
    }

    private List<SegmentConfiguration> segmentConfigurations() {
        return agent.getAdbSegmentConfigurations(EmptyRequest.getDefaultInstance()).getSegmentConfigurationsList();
    }
}
