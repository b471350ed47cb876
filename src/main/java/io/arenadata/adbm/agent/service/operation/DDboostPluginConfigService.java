package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.dto.DDboostPluginConfig;
import io.vertx.core.Future;

import java.nio.file.Path;

/**
 * The adb_ddp_plugin (DDBoost) configuration file of a logical backup repository.
 */
public interface DDboostPluginConfigService {
    Future<AdbmGrpcResponse> save(SaveDDboostPluginConfigRequest request);

    Path getPluginConfigPath(int repoConfigId);

    DDboostPluginConfig getPluginConfig(String pluginConfigPath);
}
