/*
 * Adds pgBackRest's output text to BaseResponse. One constructor takes a single command and the
 * other a list of commands, and each passes everything except the message to the matching super
 * constructor.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A response that also carries pgBackRest's output.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class BaseResponseWithMessage extends BaseResponse {
    /**
     * With callSuper set to false, equals and hashCode compare only this message. Two responses
     * with the same output are equal even if their status or error differs.
     */
    private final String message;

    public BaseResponseWithMessage(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String message, PgBackRestError error, String command) {
        super(stanzaParam, status, error, command);
        this.message = message;
    }

    public BaseResponseWithMessage(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String message, PgBackRestError error, List<String> commands) {
        super(stanzaParam, status, error, commands);
        this.message = message;
    }
}
