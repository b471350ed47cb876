package io.arenadata.adbm.agent.pgbackrest.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds "prefix --option... command postfix" whatever order the parts are added in: options
 * keep their call order and the command name comes after them.
 */
public class PgbackrestCommandBuilder {
    private final String command;
    private final List<String> arguments = new ArrayList<>();
    private String prefix;
    private String postfix = "";

    public PgbackrestCommandBuilder(String command) {
        this.command = command;
    }

    public PgbackrestCommandBuilder addPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    /**
     * --name=value as given (callers quote it); a null value adds nothing.
     */
    public PgbackrestCommandBuilder addArgument(String name, String value) {
        if (value != null) {
            arguments.add("--" + name + "=" + value);
        }
        return this;
    }

    /**
     * --name when true, nothing when false.
     */
    public PgbackrestCommandBuilder addArgument(String name, boolean value) {
        if (value) {
            arguments.add("--" + name);
        }
        return this;
    }

    public PgbackrestCommandBuilder addArgument(String name, int value) {
        arguments.add("--" + name + "=" + value);
        return this;
    }

    /**
     * One --name=value per element; a null or empty collection adds nothing.
     */
    public PgbackrestCommandBuilder addArgument(String name, Collection<String> values) {
        if (values != null) {
            values.forEach(value -> addArgument(name, value));
        }
        return this;
    }

    public PgbackrestCommandBuilder addBooleanArgument(String name) {
        arguments.add("--" + name);
        return this;
    }

    public PgbackrestCommandBuilder addPostfix(String postfix) {
        this.postfix = postfix;
        return this;
    }

    public String build() {
        List<String> parts = new ArrayList<>();
        if (prefix != null) {
            parts.add(prefix);
        }
        parts.addAll(arguments);
        parts.add(command);
        return String.join(" ", parts) + postfix;
    }
}
