/*
 * Converts between protobuf messages and JSON with one shared printer and parser, rethrowing
 * protobuf's checked error as an IllegalArgumentException that keeps its message.
 */
package io.arenadata.adbm.common.utils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

public final class ProtoUtil {
    // Default values are printed too: the handlers need clusterId and segmentIds even when they
    // are 0 or empty.
    private static final JsonFormat.Printer PRINTER = JsonFormat.printer().includingDefaultValueFields();
    /**
     * JSON fields that the message type lacks are skipped instead of failing the parse.
     */
    private static final JsonFormat.Parser PARSER = JsonFormat.parser().ignoringUnknownFields();

    public static String protobufToJson(MessageOrBuilder message) {
        try {
            return PRINTER.print(message);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Message> T jsonToProtobuf(String json, Message.Builder builder) {
        try {
            // Merges into the caller's builder, so fields it already holds survive unless the JSON
            // sets them; the cast to T is unchecked, so a mismatch surfaces at the caller.
            PARSER.merge(json, builder);
            return (T) builder.build();
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private ProtoUtil() {
    }
}
