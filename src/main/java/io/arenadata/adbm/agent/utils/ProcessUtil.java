/*
 * Holds shell fragments, regex templates and name templates for launching and finding pgBackRest,
 * gpbackup and gprestore processes. A launched command gets a postfix that echoes its exit code
 * after a marker. The finding patterns require that marker on the command line, so only lines
 * built with the postfix match. Process keys and file names join operation id, command type and an
 * optional stanza with underscores. The getProcessKey overloads for processes and their contexts
 * all go through one private formatter, so a process and a context with the same fields get the
 * same key.
 */
package io.arenadata.adbm.agent.utils;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for work with processes and file names
 */
public final class ProcessUtil {

    private static final Logger log = LoggerFactory.getLogger(ProcessUtil.class);

    public static final String GET_MASTER_DATA_DIR_COMMAND = "echo $MASTER_DATA_DIRECTORY";
    public static final String GET_PATH_ARENADATA_CONFIGS = "echo $PATH_ARENADATA_CONFIGS";
    /**
     * Sets PGOPTIONS so the started session runs with gp_session_role=utility; the pgBackRest
     * prefix and the stop-backup command both start with it.
     */
    public static final String UTILITY_MODE_PREFIX = "PGOPTIONS=\"-c gp_session_role=utility\"";
    public static final String PGBACKREST_COMMAND = "pgbackrest";
    public static final String GPBACKUP_COMMAND = "gpbackup";
    public static final String GPRESTORE_COMMAND = "gprestore";
    public static final String PGBACKREST_COMMAND_PREFIX = UTILITY_MODE_PREFIX + " " + PGBACKREST_COMMAND;
    public static final String PGBACKREST_EXIT_CODE_PREFIX = "pgBackRestCommandExitCode=";
    public static final String LOGICAL_BACKUP_EXIT_CODE_PREFIX = "logicalBackupCommandExitCode=";
    /**
     * "$?" expands to the exit status of the command just before, so output ends with e.g.
     * "pgBackRestCommandExitCode=0".
     */
    public static final String PGBACKREST_COMMAND_POSTFIX = "; echo " + PGBACKREST_EXIT_CODE_PREFIX + "$?";
    public static final String LOGICAL_BACKUP_COMMAND_POSTFIX = " ; echo " + LOGICAL_BACKUP_EXIT_CODE_PREFIX + "$?";

    /**
     * Format template whose first %s follows "--stanza=" and whose second comes later on the line;
     * the negative lookahead rejects any line where pgbackrest is followed by a --process=<digits>
     * option, and the exit-code marker must appear after the second value.
     */
    public static final String PGBACKREST_WITH_STANZA_PROCESSES_FINDING_PATTERN = "^(?!.*pgbackrest\\s.*(--process=\\d+)).*--stanza=%s\\s.*%s.+"
        + PGBACKREST_EXIT_CODE_PREFIX + ".+$";
    /**
     * Same as the stanza pattern, but with a single %s and no stanza requirement.
     */
    public static final String PGBACKREST_WITHOUT_STANZA_PROCESSES_FINDING_PATTERN = "^(?!.*pgbackrest\\s.*(--process=\\d+)).*%s.+"
        + PGBACKREST_EXIT_CODE_PREFIX + ".+$";
    /**
     * Requires the filled-in text followed later on the line by the logical-backup exit-code
     * marker.
     */
    public static final String LOGICAL_BACKUP_PROCESS_FINDING_PATTERN = "%s.+"
        + LOGICAL_BACKUP_EXIT_CODE_PREFIX + ".+$";
    public static final String KILL_PROCESS_COMMAND_TEMPLATE = "kill -9 %s";
    public static final int ERROR_EXIT_CODE = 1;
    public static final int SUCCESSFUL_EXIT_CODE = 0;
    public static final String FILE_NAME_TEMPLATE = "%s_%s";
    public static final String FILE_NAME_WITH_STANZA_TEMPLATE = "%s_%s_%s";
    public static final String FILE_NAME_WITH_STANZA_TEMPLATE_WITH_EXTENSION = "%s_%s_%s.%s";
    public static final String FILE_NAME_WITHOUT_STANZA_TEMPLATE_WITH_EXTENSION = "%s_%s.%s";
    public static final String FILE_PART_NAME_DELIMITER = "_";
    public static final int STANZA_PART_POSITION = 3;
    public static final String FILE_EXTENSION_DELIMITER = ".";
    /**
     * %d takes the port given to psql -p, and pg_stop_backup() runs in a utility-mode session.
     */
    public static final String STOP_BACKUP_COMMAND_TEMPLATE = UTILITY_MODE_PREFIX + " psql -d postgres -p %d -c 'select pg_stop_backup();'";

    /**
     * For example ("op1", "backup", "main", "log") gives "op1_backup_main.log", and a null stanza
     * gives "op1_backup.log".
     */
    public static String getProcessFileName(String operation, String commandType, String stanza, String extension) {
        if (stanza == null) {
            return String.format(FILE_NAME_WITHOUT_STANZA_TEMPLATE_WITH_EXTENSION, operation, commandType, extension);
        }
        return String.format(FILE_NAME_WITH_STANZA_TEMPLATE_WITH_EXTENSION, operation, commandType, stanza,
            extension);
    }

    public static String getProcessKey(PgBackRestProcess process) {
        return getProcessKey(process.getOperationId(), process.getCommandType().getCommand(), process.getStanza());
    }

    /**
     * Gpbackup keys never carry a stanza, so null selects the two-part template.
     */
    public static String getProcessKey(GpbackupProcess process) {
        return getProcessKey(process.getOperationId(), process.getCommandType().getCommand(), null);
    }

    public static String getProcessKey(PgBackRestProcessContext processContext) {
        return getProcessKey(processContext.getOperationId(), processContext.getCommandType().getCommand(),
            processContext.getStanza());
    }

    public static String getProcessKey(GpbackupProcessContext processContext) {
        return getProcessKey(processContext.getOperationId(), processContext.getCommandType().getCommand(),
            null);
    }

    /**
     * For example ("op1", "backup", null) gives "op1_backup" and stanza "s" gives "op1_backup_s",
     * matching getProcessFileName for the same inputs without the extension.
     */
    private static String getProcessKey(String operation, String commandType, String stanza) {
        if (stanza == null) {
            return String.format(FILE_NAME_TEMPLATE, operation, commandType);
        }
        return String.format(FILE_NAME_WITH_STANZA_TEMPLATE, operation, commandType, stanza);
    }

    private ProcessUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
