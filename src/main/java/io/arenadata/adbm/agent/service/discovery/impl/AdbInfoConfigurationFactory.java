/*
 * getAdbInfo picks SQL or BASH, then create bounds the wait, trims the version and builds the gRPC
 * reply; any other type gives a failed future.
 */
package io.arenadata.adbm.agent.service.discovery.impl;

import ADBM.agent.AdbInfoResponse;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.dao.adb.model.AdbInfoEntity;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.discovery.AdbConfigurationFactory;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.operation.impl.SqlCommandExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The cluster's version: SQL asks the running master for version() and its start time; BASH asks
 * the cluster's tools (gppkg), which answer also while the cluster is stopped, so no start time.
 * The answer is awaited at most adbm-agent.adb-info-request-timeout ms and the version cut to
 * adbm-agent.max-length-from-config characters.
 */
@Component
public class AdbInfoConfigurationFactory implements AdbConfigurationFactory<AdbInfoResponse> {
    /**
     * The start time comes back in milliseconds: extract(epoch) gives seconds with a fraction, so
     * 12.3456 s times 1000 is 12345.6, and the bigint cast rounds it to 12346.
     */
    private static final String SQL_GET_ADB_INFO_COMMAND =
            "select version() as version, (extract(epoch from pg_postmaster_start_time()) * 1000)::bigint as start_time";

    private final SqlCommandExecutor sqlCommandExecutor;
    private final BashCommandExecutor bashCommandExecutor;
    private final AdbmAgentProperties properties;

    public AdbInfoConfigurationFactory(SqlCommandExecutor sqlCommandExecutor,
                                       BashCommandExecutor bashCommandExecutor,
                                       AdbmAgentProperties properties) {
        this.sqlCommandExecutor = sqlCommandExecutor;
        this.bashCommandExecutor = bashCommandExecutor;
        this.properties = properties;
    }

    @Override
    public Future<AdbInfoResponse> create(CommandType type) {
        return getAdbInfo(type)
                .timeout(properties.getAdbInfoRequestTimeout(), TimeUnit.MILLISECONDS)
                .map(info -> AdbInfoResponse.newBuilder()
                        .setVersion(StringUtils.left(info.getVersion(), properties.getMaxLengthFromConfig()))
                        .setStartTime(info.getStartTime())
                        .build());
    }

    private Future<AdbInfoEntity> getAdbInfo(CommandType type) {
        switch (type) {
            case SQL:
                return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                                .setType(CommandType.SQL)
                                .addCommand(SQL_GET_ADB_INFO_COMMAND)
                                .build())
                        .map(result -> {
                            // Reads rows[0][0]; an empty result makes getJsonArray(0) or
                            // getJsonObject(0) throw, and map turns that into a failed future.
                            JsonObject row = result.getJsonArray("rows").getJsonArray(0).getJsonObject(0);
                            return new AdbInfoEntity(row.getString("version"), row.getLong("start_time"));
                        });
            case BASH:
                return bashCommandExecutor.execute(AgentCommands.GP_GET_VERSION_COMMAND)
                        .map(out -> new AdbInfoEntity(out.trim(), 0));
            default:
                // Other types fail the future instead of throwing, so create returns that failure
                // and its map never runs.
                return Future.failedFuture(new IllegalArgumentException("Unsupported command type: " + type));
        }
    }
}
