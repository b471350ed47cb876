package io.arenadata.adbm.agent.gpbackup.command;

import java.util.List;

/**
 * Builds a gpbackup/gprestore command line: the command, then "--name value" per argument in the
 * order added, then the postfix as given. Null or empty values, false flags and empty lists are
 * left out; string values are shell-quoted.
 */
public class LogicalBackupCommandBuilder {
    private final String command;
    private final StringBuilder arguments = new StringBuilder();
    private String postfix = "";

    public LogicalBackupCommandBuilder(String command) {
        this.command = command;
    }

    public LogicalBackupCommandBuilder addArgument(String name, String value) {
        if (value != null && !value.isEmpty()) {
            arguments.append(" --").append(name).append(' ').append(shellQuote(value));
        }
        return this;
    }

    public LogicalBackupCommandBuilder addArgument(String name, Boolean value) {
        if (Boolean.TRUE.equals(value)) {
            arguments.append(" --").append(name);
        }
        return this;
    }

    public LogicalBackupCommandBuilder addArgument(String name, Integer value) {
        if (value != null) {
            arguments.append(" --").append(name).append(' ').append(value);
        }
        return this;
    }

    public LogicalBackupCommandBuilder addArgument(String name, List<String> values) {
        if (values != null) {
            values.forEach(value -> addArgument(name, value));
        }
        return this;
    }

    public LogicalBackupCommandBuilder addPostfix(String postfix) {
        this.postfix = postfix;
        return this;
    }

    public String build() {
        return command + arguments + postfix;
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
