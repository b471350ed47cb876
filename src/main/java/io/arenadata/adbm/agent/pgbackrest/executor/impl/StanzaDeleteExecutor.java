/*
 * Builds and runs a forced pgBackRest stanza deletion for a required stanza name, with the
 * utility-role PGOPTIONS prefix and the trailing exit-status echo. The component has no explicit
 * name, so Spring registers it under the default bean name derived from the class name.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Component
public class StanzaDeleteExecutor extends AbstractPgBackRestRequestExecutor<StanzaDeleteRequest> {
    public StanzaDeleteExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(StanzaDeleteRequest request) {
        Validate.notNull(request, "Request must not be null");
        // An empty or null stanza name fails with IllegalArgumentException, so a deletion is only
        // ever built for a named stanza.
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(StanzaDeleteRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // The force flag is added unconditionally, so every command produced here deletes with
        // force.
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()))
                .addBooleanArgument("force")
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The context keeps the raw stanza name, not the quoted form used on the command line.
        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.STANZA_DELETE;
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\''; null stays null.
     */
    private static String shellQuote(String value) {
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }
}
