/*
 * Reads the cluster's segment configuration asynchronously and completes a Vert.x future with a
 * list of segment configuration entities.
 */
package io.arenadata.adbm.agent.dao.adb;

import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.vertx.core.Future;

import java.util.List;

public interface AdbClusterDao {
    Future<List<SegmentConfigurationEntity>> getSegmentConfiguration();
}
