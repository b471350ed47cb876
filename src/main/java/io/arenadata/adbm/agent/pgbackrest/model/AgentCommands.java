/*
 * Holds shell command templates, SQL text and message formats used by the agent; templates with %s
 * or %d are filled through String.format. Several commands end in "; echo $?", so the caller reads
 * an exit status from the output. The last four commands share a hosts file under a tmp folder of
 * the configs directory. That directory defaults to arenadata_configs in the home directory when
 * PATH_ARENADATA_CONFIGS is unset or empty.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

public final class AgentCommands {

    /**
     * Throwing here also stops instantiation through reflection, not only through ordinary
     * construction.
     */
    private AgentCommands() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static final int PG_CTL_START_IGNORED_EXIT_CODE = 1;
    public static final String PG_IS_READY_COMMAND_TEMPLATE = "PGOPTIONS=\"-c gp_session_role=utility\" pg_isready -h %s -p %d -d postgres -q; echo $?";
    public static final String SQL_GET_WAIT_TIME_COMMAND = "SELECT sum(setting::int) as setting FROM pg_settings WHERE name = 'gp_fts_mark_mirror_down_grace_period'";
    public static final String GP_RECOVER_SEG_COMMAND = "gprecoverseg -aF -vvv";
    public static final String GP_REQUEST_FTS_PROBE_FUNCTION = "SELECT gp_request_fts_probe_scan();";
    public static final String GP_GET_VERSION_COMMAND = "gppkg --version";
    public static final String START_SEGMENT_COMMAND_TEMPLATE = "pg_ctl -o \"-p %d -c gp_role=utility -c shared_preload_libraries='' -c archive_mode=off -c log_min_messages=debug2\" -D %s start -w -t 1";
    /**
     * Prints 0 while postmaster.pid exists in the given data directory, and 1 once the file is
     * gone.
     */
    public static final String WAIT_RECOVERY_FINISHED_COMMAND_TEMPLATE = "test -f %s/postmaster.pid; echo $?";
    public static final String GET_PG_CONTROL_DATA_COMMAND_TEMPLATE = "pg_controldata %s";
    /**
     * Field five of the matched line is the LSN. For example, "Minimum recovery ending location:
     * 0/3000000" yields 0/3000000.
     */
    public static final String GET_MINIMUM_RECOVERY_ENDING_LOCATION_TEMPLATE = "pg_controldata %s | grep -oE 'Minimum recovery ending location:\\s+[0-9A-F]+/[0-9A-F]+' | awk '{print $5}'";
    public static final String CREATE_PGBACKREST_CONFIG_TEMPLATE = "create pgbackrest config: %s";
    public static final String CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE = "create symbolic link to pgbackrest config: %s";

    /**
     * Must run before the hosts file is written, because the shell redirect fails when the tmp
     * directory is missing.
     */
    public static final String MAKE_CONFIG_TEMP_DIRECTORY = "mkdir -p \"${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}\"/tmp";
    /**
     * Lists each distinct host that has an up segment which is either a mirror or a primary other
     * than content -1.
     */
    public static final String CREATE_ACTIVE_HOSTS_FILE = "PGOPTIONS=\"-c gp_session_role=utility\" psql postgres -Atc \"select distinct hostname from gp_segment_configuration where status = 'u' and ((role = 'p' and content != '-1') or (role = 'm'));\" > ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf";
    public static final String COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS = "gpscp -v -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf `hostname`:%s =:%s";
    public static final String REMOVE_ACTIVE_HOSTS_FILE = "rm -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf";
}
