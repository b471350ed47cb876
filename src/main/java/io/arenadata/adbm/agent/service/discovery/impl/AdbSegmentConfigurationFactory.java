/*
 * Fetches the segment rows from AdbClusterDao and copies each into a SegmentConfiguration of the
 * gRPC reply, in the order the DAO returns them; a request of any type other than SQL fails at
 * once without a query.
 */
package io.arenadata.adbm.agent.service.discovery.impl;

import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.CommandType;
import ADBM.agent.SegmentConfiguration;

import io.arenadata.adbm.agent.dao.adb.AdbClusterDao;
import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.arenadata.adbm.agent.service.discovery.AdbConfigurationFactory;
import io.vertx.core.Future;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The cluster's instances as the master's gp_segment_configuration lists them; read by SQL only.
 */
@Component
public class AdbSegmentConfigurationFactory implements AdbConfigurationFactory<AdbSegmentConfigurationResponse> {
    private final AdbClusterDao adbClusterDao;

    public AdbSegmentConfigurationFactory(AdbClusterDao adbClusterDao) {
        this.adbClusterDao = adbClusterDao;
    }

    @Override
    public Future<AdbSegmentConfigurationResponse> create(CommandType type) {
        // Checked before any query, so a non-SQL request never reaches the database.
        if (type != CommandType.SQL) {
            return Future.failedFuture(new IllegalArgumentException("Unsupported command type: " + type));
        }
        // An empty list gives a reply with no configurations rather than a failure, and a failure
        // from the DAO passes through unchanged because map runs only on success.
        return adbClusterDao.getSegmentConfiguration()
                .map(entities -> AdbSegmentConfigurationResponse.newBuilder()
                        .addAllSegmentConfigurations(entities.stream()
                                .map(AdbSegmentConfigurationFactory::toSegmentConfiguration)
                                .collect(Collectors.toList()))
                        .build());
    }

    /**
     * Copies the entity's ten fields one to one, with no conversion and no defaults.
     */
    private static SegmentConfiguration toSegmentConfiguration(SegmentConfigurationEntity entity) {
        return SegmentConfiguration.newBuilder()
                .setDbId(entity.getDbId())
                .setDataDir(entity.getDataDir())
                .setPort(entity.getPort())
                .setMode(entity.getMode())
                .setStatus(entity.getStatus())
                .setRole(entity.getRole())
                .setSegmentId(entity.getSegmentId())
                .setPreferredRole(entity.getPreferredRole())
                .setHost(entity.getHost())
                .setAddress(entity.getAddress())
                .build();
    }
}
