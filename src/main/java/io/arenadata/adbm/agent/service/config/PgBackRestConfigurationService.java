package io.arenadata.adbm.agent.service.config;

import ADBM.agent.ApplyBackupConfigRequest;

import java.nio.file.Path;

/**
 * Lays out pgBackRest configuration files in two trees, one keyed by timeline and backup config
 * and one keyed by stream, each with a link to the active file. The create methods return paths as
 * strings, and getting a path does not by itself write a file.
 */
public interface PgBackRestConfigurationService {
    /**
     * Получить путь к файлу, который содержит конфигурацию
     *
     * @param timelineId    - идентификатор timeline
     * @param backupConfigId - идентификатор конфигурации
     * @return - путь к файлу
     */
    Path getConfigFilePath(int timelineId, int backupConfigId);

    /**
     * Получить путь к директории, которая содержит конфигурацию
     *
     * @param timelineId    - идентификатор timeline
     * @param backupConfigId - идентификатор конфигурации
     * @return - путь к директории
     */
    Path getConfigFileDir(int timelineId, int backupConfigId);

    /**
     * Получить путь к конфигурационному файлу stream
     * @param streamId - идентификатор stream
     * @return - путь
     */
    Path getStreamConfigFilePath(int streamId);

    /**
     * Получить путь к конфигурационной папке stream
     * @param streamId - идентификатор stream
     * @return - путь
     */
    Path getStreamConfigFileDir(int streamId);

    /**
     * Создать файл конфигурации для указанного таймлайна
     *
     * @param request - запрос с параметрами конфигурации
     * @return - путь к созданному файлу
     */
    String createBackupConfigFile(ApplyBackupConfigRequest request);

    /**
     * Создание символьной ссылки на файл конфигурационный файл
     */
    String createLinkToConfig(int timelineId, int backupConfigId);


    /**
     * Создание файла конфигурации для стрима
     * @param request - данные на основе которых будет создан файл
     * @param streamId - идентификатор стрима
     * @return путь к созданному файлу
     */
    String createStreamConfigFile(ApplyBackupConfigRequest request, int streamId);


    /**
     * Создание символьной ссылки на файл конфигурационный файл
     */
    String createLinkToStreamConfig(int streamId);
}
