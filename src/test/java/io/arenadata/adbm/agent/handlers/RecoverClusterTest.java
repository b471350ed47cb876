/*
 * Tests the agent's cluster recovery by editing gp_segment_configuration on the master through the
 * pgJdbcPool pool, calling recoverCluster, and reading the result back. Each test undoes its
 * catalog change in a finally block, so later tests see the rows as they were.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.RecoverClusterRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTest;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

class RecoverClusterTest extends AgentTest {
    private static final short SEGMENT = 0;
    /**
     * Used as both dbid and content of the row that segmentThatStaysDownFailsTheRecovery inserts
     * and then deletes.
     */
    private static final short DEAD_SEGMENT = 99;

    @Autowired
    @Qualifier("pgJdbcPool")
    private PgPool master;

    @Test
    void gprecoversegRunsOnlyWhenMirrorsWereRestored() throws Exception {
        try {
            sql("update gp_segment_configuration set status = 'd' where content = $1", SEGMENT);

            // With mirrorsRestored false, only an FTS probe is requested, and segment 0 is
            // expected to stay marked 'd'.
            AdbmGrpcResponse probed = recoverCluster(false);
            assertThat(probed.getSuccess()).isTrue();
            assertThat(probed.getCommands(0).getCommand()).isEqualTo("SELECT gp_request_fts_probe_scan();");
            assertThat(segmentStatus()).isEqualTo("d");

            // With mirrorsRestored true, gprecoverseg runs and segment 0 returns to 'u'.
            AdbmGrpcResponse recovered = recoverCluster(true);
            assertThat(recovered.getSuccess()).isTrue();
            assertThat(recovered.getCommands(0).getCommand()).isEqualTo("gprecoverseg -aF -vvv");
            assertThat(segmentStatus()).isEqualTo("u");
        } finally {
            sql("update gp_segment_configuration set status = 'u' where content = $1", SEGMENT);
        }
    }

    @Test
    void segmentThatStaysDownFailsTheRecovery() throws Exception {
        int freePort;
        // Binding to port 0 and closing at once yields a port with no listener, so the inserted
        // segment cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        try {
            // The row claims status 'u' with a datadir that does not exist. The agent's sync check
            // must therefore find it itself rather than trust the catalog.
            sql("insert into gp_segment_configuration (dbid, content, role, preferred_role, mode, status, port, hostname, address, datadir)"
                    + " values ($1, $1, 'p', 'p', 'n', 'u', $2, '127.0.0.1', '127.0.0.1', '/nonexistent')", DEAD_SEGMENT, freePort);

            AdbmGrpcResponse response = recoverCluster(false);

            assertThat(response.getSuccess()).isFalse();
            // The error must name the dead row's dbId and must not blame segment 0, which is
            // healthy.
            assertThat(response.getError(0).getMessage())
                    .contains("Some primary segments are not synced", "dbId=" + DEAD_SEGMENT).doesNotContain("segId=" + SEGMENT);
        } finally {
            sql("delete from gp_segment_configuration where dbid = $1", DEAD_SEGMENT);
        }
    }

    private AdbmGrpcResponse recoverCluster(boolean mirrorsRestored) throws Exception {
        Headers headers = headers(0);
        agent.recoverCluster(RecoverClusterRequest.newBuilder().setHeaders(headers).setIsMirrorsRestored(mirrorsRestored).build());
        return awaitResponse(headers);
    }

    private String segmentStatus() throws Exception {
        // Reads the first row only; content 0 is expected to give one primary row here.
        return sql("select status::text from gp_segment_configuration where content = $1", SEGMENT).iterator().next().getString(0);
    }

    private RowSet<Row> sql(String sql, Object... values) throws Exception {
        // get() blocks on the Vert.x future and throws if the query fails, so a failed catalog
        // edit fails the test.
        return master.preparedQuery(sql).execute(Tuple.from(values)).toCompletionStage().toCompletableFuture().get();
    }
}
