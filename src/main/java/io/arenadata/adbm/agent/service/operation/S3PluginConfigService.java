package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.dto.S3PluginConfig;
import io.vertx.core.Future;

import java.nio.file.Path;

/**
 * The gpbackup_s3_plugin configuration file of a logical backup repository.
 */
public interface S3PluginConfigService {
    Future<AdbmGrpcResponse> save(SaveS3PluginConfigRequest request);

    Path getPluginConfigPath(int repoConfigId);

    S3PluginConfig getPluginConfig(String pluginConfigPath);
}
