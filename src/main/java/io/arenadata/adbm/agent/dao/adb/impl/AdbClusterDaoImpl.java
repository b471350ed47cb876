/*
 * Reads the cluster's segment configuration by sending one SQL command through the
 * SqlCommandExecutor and turning the asynchronous JSON result into SegmentConfigurationEntity
 * objects. The query runs again on every call; nothing is cached.
 */
package io.arenadata.adbm.agent.dao.adb.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.arenadata.adbm.agent.dao.adb.AdbClusterDao;
import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.arenadata.adbm.agent.service.operation.impl.SqlCommandExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class AdbClusterDaoImpl implements AdbClusterDao {
    private final SqlCommandExecutor executor;

    @Override
    public Future<List<SegmentConfigurationEntity>> getSegmentConfiguration() {
        return executor.execute(CommandRequest.newBuilder()
                .setType(CommandType.SQL)
                .addCommand("select * from gp_segment_configuration")
                .build())
        .map(result -> result.getJsonArray("rows").stream()
                .flatMap(row -> ((JsonArray)row).stream())
                .map(row -> (JsonObject) row)
                .map(row -> new SegmentConfigurationEntity(
                        row.getInteger("dbid"), row.getString("datadir"), row.getInteger("port"),
                        row.getString("mode"), row.getString("status"), row.getString("role"),
                        row.getInteger("content"), row.getString("preferred_role"),
                        row.getString("hostname"), row.getString("address")
                ))
                .collect(Collectors.toList())
        );
    }

    public AdbClusterDaoImpl(SqlCommandExecutor executor) {
        this.executor = executor;
    }
}
