/*
 * Runs a request's commands against the pooled connection one after another, chaining each query
 * on the previous one's completion so the results land in the shared rows array in request order.
 * A failing query fails the returned future, and the commands after it never run. An empty command
 * list yields {"rows": []}.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.arenadata.adbm.agent.service.operation.CommandExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Row;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs SQL in the cluster's master database: "rows" holds one array of rows per command, in
 * order.
 */
@Component
public class SqlCommandExecutor implements CommandExecutor {
    private final PgPool pool;

    public SqlCommandExecutor(@Qualifier("pgJdbcPool") PgPool pool) {
        this.pool = pool;
    }

    @Override
    public CommandType getType() {
        return CommandType.SQL;
    }

    @Override
    public Future<JsonObject> execute(CommandRequest request) {
        JsonArray rows = new JsonArray();
        Future<Void> done = Future.succeededFuture();
        for (String command : request.getCommandList()) {
            // The first query starts at once because done begins succeeded; each later query
            // starts only after the previous query's rows have been added.
            done = done.compose(v -> pool.query(command).execute()
                    .map(rowSet -> {
                        JsonArray commandRows = new JsonArray();
                        for (Row row : rowSet) {
                            commandRows.add(row.toJson());
                        }
                        rows.add(commandRows);
                        return null;
                    }));
        }
        return done.map(v -> new JsonObject().put("rows", rows));
    }
}
