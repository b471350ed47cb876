package io.arenadata.adbm.agent.factory;

import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;

/**
 * Writes a pgBackRest configuration file at the parameter's config path.
 */
public interface PgBackRestConfigFileGenerator {
    void create(PgBackRestConfigParameter configParameter);
}
