/*
 * Builds and runs a pgBackRest stanza creation for the stanza named in the request, using the
 * config file resolved from the request's backup or stream config. Only the config path and the
 * quoted stanza go on the command, between the utility-role PGOPTIONS prefix and the trailing
 * exit-status echo.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Slf4j
@Component("createStanzaExecutor")
public class CreateStanzaExecutor extends AbstractPgBackRestRequestExecutor<CreateStanzaRequest> {

    public CreateStanzaExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(CreateStanzaRequest request) {
        // A missing request or an empty stanza name is rejected with IllegalArgumentException
        // before any command is built.
        Validate.notNull(request, "Request must not be null");
        Validate.notEmpty(request.getStanzaParam().getStanza(),
            String.format("Request attribute %s must not be empty", "stanza"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(CreateStanzaRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()))
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The context carries the operation id, this executor's command type, the raw stanza name
        // and the full shell line, which the base class later returns as the response's command.
        return new PgBackRestProcessContext(request.getOperationId(),
            getCommandType(),
            request.getStanzaParam().getStanza(),
            commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.CREATE_STANZA;
    }

    /**
     * Quoting keeps the stanza a single shell word: each ' becomes '\'' inside the surrounding
     * single quotes.
     */
    private static String shellQuote(String value) {
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }
}
