/*
 * Writes the S3 plugin YAML config for a logical backup repository and reads such configs back.
 * save first locates the plugin executable and checks that it exists. It then builds an
 * S3PluginConfig from the request's options and writes it with the injected YAML mapper to
 * s3_plugin_config.yaml inside the repository's config directory, all inside
 * futureExecutor.tryExecuteBlocking. The result carries both absolute paths as JSON.
 * getPluginConfigPath names the file for both save and getPluginConfig, so a path it returns is
 * the one a later read parses.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.dto.S3PluginConfig;
import io.arenadata.adbm.agent.dto.S3PluginConfigOptions;
import io.arenadata.adbm.agent.service.config.LogicalBackupConfigurationService;
import io.arenadata.adbm.agent.service.operation.S3PluginConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.response.S3PluginConfigResponse;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.Json;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class S3PluginConfigServiceImpl implements S3PluginConfigService {
    private static final Logger log = LoggerFactory.getLogger(S3PluginConfigServiceImpl.class);
    /**
     * Looked up inside the configured plugin directory when the request gives no executable path.
     */
    private static final String S3_PLUGIN_FILE = "gpbackup_s3_plugin";
    private static final String S3_PLUGIN_CONFIG_FILE = "s3_plugin_config.yaml";
    public static final String S3_SEPARATOR = "/";

    private final LogicalBackupConfigurationService logicalBackupConfigService;
    private final AdbmAgentProperties adbmAgentProperties;
    private final FutureExecutor futureExecutor;
    /**
     * The same mapper both writes and parses the config, so the on-disk format matches what
     * getPluginConfig expects.
     */
    private final ObjectMapper yamlMapper;

    public S3PluginConfigServiceImpl(LogicalBackupConfigurationService logicalBackupConfigService,
                                     AdbmAgentProperties adbmAgentProperties, FutureExecutor futureExecutor, @Qualifier("yamlMapper") ObjectMapper yamlMapper) {
        this.logicalBackupConfigService = logicalBackupConfigService;
        this.adbmAgentProperties = adbmAgentProperties;
        this.futureExecutor = futureExecutor;
        this.yamlMapper = yamlMapper;
    }

    @Override
    public Future<AdbmGrpcResponse> save(SaveS3PluginConfigRequest request) {
        // The plugin lookup runs before the config write, so a missing executable fails the
        // request before any file is touched. The success message is built from a copy of the
        // request whose key and secret are cleared, which keeps the credentials out of the
        // response text.
        return Future.future(promise -> futureExecutor.tryExecuteBlocking(() -> {
                    Path executablePath = getS3PluginPath(request);
                    Path configPath = createConfig(request, executablePath);
                    return new S3PluginConfigResponse(
                            executablePath.toAbsolutePath().toString(),
                            configPath.toAbsolutePath().toString());
                }).onSuccess(response -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                        Json.encode(response), Collections.singletonList(String.format("save s3 config %s to %s",
                                request.toBuilder().setConfig(request.getConfig().toBuilder().clearKey().clearSecret()).build(), response.getConfigPath())))
                )).onFailure(error -> {
                    // The error is logged together with the request headers and then passed to the
                    // caller's future unchanged.
                    log.error("Failed to save s3 plugin config: " + error.getMessage() + "; request headers: "  + request.getHeaders(), error);
                    promise.fail(error);
                })
        );
    }

    @Override
    public Path getPluginConfigPath(int repoConfigId) {
        // Only the file name is appended here; finding the repository directory is left to the
        // logical backup config service.
        Path repoConfigPath = logicalBackupConfigService.getLogicalBackupRepoConfigPath(repoConfigId);
        return repoConfigPath.resolve(S3_PLUGIN_CONFIG_FILE);
    }

    @Override
    public S3PluginConfig getPluginConfig(String pluginConfigPath) {
        try {
            // Any IOException, including a missing file, becomes an unchecked RuntimeException
            // that carries the path and message but not the original exception as cause.
            return yamlMapper.readValue(new FileReader(pluginConfigPath, StandardCharsets.UTF_8), S3PluginConfig.class);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read s3 plugin config file " + pluginConfigPath + ": " + e.getMessage());
        }
    }

    private Path createConfig(SaveS3PluginConfigRequest request, Path executablePath) {
        Path s3ConfigFilePath = getPluginConfigPath(request.getRepoConfigId());
        createConfigFile(request, executablePath.toAbsolutePath().toString(), s3ConfigFilePath);
        return s3ConfigFilePath;
    }

    /**
     * isEmpty treats null and "" as absent, so only then is the default plugin directory used; a
     * whitespace-only path is taken literally and then fails the existence check with
     * IllegalStateException.
     */
    protected Path getS3PluginPath(SaveS3PluginConfigRequest request) {
        Path path;
        if (StringUtils.isEmpty(request.getConfig().getExecutablePath())) {
            Path gpPluginDirectory = Paths.get(adbmAgentProperties.getGpPluginDirectory());
            path = gpPluginDirectory.resolve(S3_PLUGIN_FILE);
        } else {
            path = Paths.get(request.getConfig().getExecutablePath());
        }
        if (!Files.exists(path)) {
            throw new IllegalStateException(String.format("S3 plugin does not exist in the path: %s", path));
        }
        log.info("Got s3 plugin path: {}", path);
        return path;
    }

    private void createConfigFile(SaveS3PluginConfigRequest request, String executablePath, Path configFilePath) {
        try {
            var config = request.getConfig();
            // One leading separator is stripped from the folder: "/backups/db" becomes
            // "backups/db", while "//x" becomes "/x". A blank server certificate is written as
            // null. Encryption maps an unset flag to "on", true to "on" and false to "off".
            S3PluginConfig s3PluginConfig = new S3PluginConfig(
                    executablePath,
                    new S3PluginConfigOptions(
                            config.getEndpoint(), config.getKey(), config.getSecret(), config.getBucket(),
                            config.getFolder().startsWith(S3_SEPARATOR) ? config.getFolder().substring(1) : config.getFolder(),
                            config.getRegion(),
                            StringUtils.isNotBlank(config.getServerCertificate()) ? config.getServerCertificate() : null,
                            config.hasEncryption() ? config.getEncryption() ? "on" : "off" : "on"));
            // The target directory is not created here, so it must already exist. Writing replaces
            // any earlier config at that path, and an IOException is rethrown with its cause kept.
            yamlMapper.writeValue(configFilePath.toFile(), s3PluginConfig);
            log.info("S3 plugin config has been saved successfully: {}", configFilePath);
        } catch (IOException e) {
            String errMsg = String.format("Failed to create s3 plugin config file in path %s", configFilePath);
            log.error(errMsg, e);
            throw new RuntimeException(errMsg, e);
        }
    }

}
