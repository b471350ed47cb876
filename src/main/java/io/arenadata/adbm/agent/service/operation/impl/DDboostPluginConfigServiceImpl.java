/*
 * Saves a YAML config for the ddboost plugin and reads such configs back. save first resolves the
 * plugin executable, either from the request or from the configured gp plugin directory, and fails
 * if it is absent. It then writes the YAML into the logical backup repository directory for the
 * given repo config id and returns both absolute paths as JSON. getPluginConfigPath and
 * getPluginConfig expose the same file location and parsing to other callers. The password is
 * written to the file but cleared from the request copy shown in the response's command text.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.dto.DDboostPluginConfig;
import io.arenadata.adbm.agent.dto.DDboostPluginConfigOptions;
import io.arenadata.adbm.agent.service.config.LogicalBackupConfigurationService;
import io.arenadata.adbm.agent.service.operation.DDboostPluginConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.response.DdsPluginConfigResponse;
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
public class DDboostPluginConfigServiceImpl implements DDboostPluginConfigService {

    private static final Logger log = LoggerFactory.getLogger(DDboostPluginConfigServiceImpl.class);
    /**
     * Default executable file name, resolved against the gp plugin directory when the request
     * names no executable.
     */
    private static final String DDS_PLUGIN_FILE = "adb_ddp_plugin";
    /**
     * Config file name, placed inside the repository directory of a repo config id.
     */
    private static final String DDS_PLUGIN_CONFIG_FILE = "dds_plugin_config.yaml";
    private final LogicalBackupConfigurationService logicalBackupConfigService;
    private final AdbmAgentProperties adbmAgentProperties;
    private final FutureExecutor futureExecutor;
    /**
     * Injected under the yamlMapper qualifier. Writing and reading the plugin config both go
     * through this mapper, so the two sides stay in the same format.
     */
    private final ObjectMapper yamlMapper;

    public DDboostPluginConfigServiceImpl(LogicalBackupConfigurationService logicalBackupConfigService,
                                          AdbmAgentProperties adbmAgentProperties,
                                          FutureExecutor futureExecutor,
                                          @Qualifier("yamlMapper") ObjectMapper yamlMapper) {
        this.logicalBackupConfigService = logicalBackupConfigService;
        this.adbmAgentProperties = adbmAgentProperties;
        this.futureExecutor = futureExecutor;
        this.yamlMapper = yamlMapper;
    }

    @Override
    public Future<AdbmGrpcResponse> save(SaveDDboostPluginConfigRequest request) {
        return Future.<AdbmGrpcResponse>future(promise ->
                futureExecutor.tryExecuteBlocking(() -> {
                    // The executable is checked first, so a missing plugin fails the save before
                    // any config file is written.
                    Path executablePath = getDDSPluginPath(request);
                    Path ddsConfigFilePath = createConfig(request, executablePath);
                    // Both paths are made absolute, so the caller gets full paths even when the
                    // request gave a relative executable path.
                    return new DdsPluginConfigResponse(executablePath.toAbsolutePath().toString(),
                            ddsConfigFilePath.toAbsolutePath().toString());
                })
                        .onSuccess(resultResponse -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                                Json.encode(resultResponse),
                                Collections.singletonList(String.format("save ddboost config %s", withoutPassword(request))))))
                        .onFailure(error -> {
                            // Only the request headers are logged, not the config, so the password
                            // does not reach the log.
                            log.error("Failed to save ddboost plugin config: " + error.getMessage() + "; request headers: " + request.getHeaders(), error);
                            promise.fail(error);
                        })
        );
    }

    @Override
    public Path getPluginConfigPath(int repoConfigId) {
        // For example, repo config id 5 gives the repository config directory for 5 with
        // dds_plugin_config.yaml appended.
        Path repoConfigPath = logicalBackupConfigService.getLogicalBackupRepoConfigPath(repoConfigId);
        return repoConfigPath.resolve(DDS_PLUGIN_CONFIG_FILE);
    }

    @Override
    public DDboostPluginConfig getPluginConfig(String pluginConfigPath) {
        try {
            // Reads the file as UTF-8 and maps it onto DDboostPluginConfig.
            return yamlMapper.readValue(new FileReader(pluginConfigPath, StandardCharsets.UTF_8), DDboostPluginConfig.class);
        } catch (IOException e) {
            // Read or parse failures become an unchecked RuntimeException that carries the path
            // and the original message.
            throw new RuntimeException("Couldn't read ddboost plugin config file " + pluginConfigPath + ": " + e.getMessage());
        }
    }

    private SaveDDboostPluginConfigRequest withoutPassword(SaveDDboostPluginConfigRequest request) {
        // Builds a copy with the password cleared for the response command text; the original
        // request keeps its password, which createConfigFile writes to the file.
        return request.toBuilder()
                .setConfig(request.getConfig().toBuilder().clearPassword())
                .build();
    }

    private Path createConfig(SaveDDboostPluginConfigRequest request, Path executablePath) {
        Path ddsConfigFilePath = getPluginConfigPath(request.getRepoConfigId());
        createConfigFile(request, executablePath.toAbsolutePath().toString(), ddsConfigFilePath);
        return ddsConfigFilePath;
    }

    /**
     * Protected rather than private, so a subclass can change how the executable is located.
     */
    protected Path getDDSPluginPath(SaveDDboostPluginConfigRequest request) {
        Path ddsPluginPath;
        // without an explicit executable path the plugin is looked up in the gp plugin directory
        if (StringUtils.isEmpty(request.getConfig().getExecutablePath())) {
            Path gpPluginDirectory = Paths.get(adbmAgentProperties.getGpPluginDirectory());
            ddsPluginPath = gpPluginDirectory.resolve(DDS_PLUGIN_FILE);
        } else {
            ddsPluginPath = Paths.get(request.getConfig().getExecutablePath());
        }

        // Example: with an empty executable path and gp plugin directory /x, the path is
        // /x/adb_ddp_plugin, and if that file does not exist, save fails with
        // IllegalStateException.
        if (Files.exists(ddsPluginPath)) {
            log.info("Got ddboost plugin path: {}", ddsPluginPath);
            return ddsPluginPath;
        } else {
            throw new IllegalStateException(String.format("DDBoost plugin does not exist in the path: %s", ddsPluginPath));
        }
    }

    private void createConfigFile(SaveDDboostPluginConfigRequest request, String executablePath, Path configFilePath) {
        try {
            // The config combines the absolute executable path with the connection options from
            // the request, including the password, in the order the options constructor takes
            // them.
            DDboostPluginConfig dDboostPluginConfig = new DDboostPluginConfig(executablePath,
                    new DDboostPluginConfigOptions(request.getConfig().getHostname(),
                            request.getConfig().getUsername(),
                            request.getConfig().getPassword(),
                            request.getConfig().getStorageUnit(),
                            request.getConfig().getDirectory(),
                            request.getConfig().getWriteBufferSize(),
                            request.getConfig().getReadBufferSize()));

            // writeValue replaces any existing file at this path, so saving again for the same
            // repo config id overwrites the previous config.
            yamlMapper.writeValue(configFilePath.toFile(), dDboostPluginConfig);
            log.info("DDboost plugin config has been saved successfully: {}", configFilePath);
        } catch (IOException e) {
            String errMsg = String.format("Failed to create ddboost plugin config file in path %s", configFilePath);
            log.error(errMsg, e);
            // Rethrown unchecked with the cause kept, so the exception leaves the blocking block
            // and reaches save's failure handler, where it is logged again.
            throw new RuntimeException(errMsg, e);
        }
    }
}
