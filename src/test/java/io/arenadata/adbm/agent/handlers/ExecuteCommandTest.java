/*
 * Runs the agent's executeCommand for bash and SQL commands and checks the shape of the published
 * response: combined output, rows per command, the error of a failing command, and a refused
 * command type.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTest;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

class ExecuteCommandTest extends AgentTest {

    @Test
    void bashCommandsGiveTheirOutput() throws Exception {
        AdbmGrpcResponse response = execute(CommandType.BASH, "echo first", "echo second");

        assertThat(response.getSuccess()).isTrue();
        // The commands' outputs are joined in order, each ending with its newline.
        assertThat(new JsonObject(response.getJsonBody()).getString("out")).isEqualTo("first\nsecond\n");
    }

    @Test
    void sqlCommandGivesItsRows() throws Exception {
        AdbmGrpcResponse response = execute(CommandType.SQL, "select 7 as seven, 'x' as letter");

        assertThat(response.getSuccess()).isTrue();
        // First command, first row; the column aliases become the object's keys.
        JsonObject row = new JsonObject(response.getJsonBody()).getJsonArray("rows").getJsonArray(0).getJsonObject(0);
        assertThat(row.getInteger("seven")).isEqualTo(7);
        assertThat(row.getString("letter")).isEqualTo("x");
    }

    @Test
    void failingCommandGivesItsError() throws Exception {
        // The error must carry both the exit code and what the command wrote to stderr.
        AdbmGrpcResponse response = execute(CommandType.BASH, "echo broken >&2; exit 3");

        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("exit code 3", "broken");
    }

    @Test
    void unknownCommandTypeIsRefused() throws Exception {
        Headers headers = headers(-1);
        // setTypeValue sets a number that no CommandType constant has, which protobuf accepts; the
        // agent then finds no executor for it.
        agent.executeCommand(CommandRequest.newBuilder().setHeaders(headers).setTypeValue(42).addCommand("echo x").build());

        AdbmGrpcResponse response = awaitResponse(headers);
        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("CommandType executor was not found");
    }

    private AdbmGrpcResponse execute(CommandType type, String... commands) throws Exception {
        Headers headers = headers(-1);
        CommandRequest.Builder request = CommandRequest.newBuilder().setHeaders(headers).setType(type);
        for (String command : commands) {
            request.addCommand(command);
        }
        agent.executeCommand(request.build());
        // Results are matched to the request by its headers.
        return awaitResponse(headers);
    }
}
