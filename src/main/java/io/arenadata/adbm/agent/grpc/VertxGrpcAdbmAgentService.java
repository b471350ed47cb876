/*
 * Each RPC maps to one AgentOperation and goes through one of two private helpers. send is
 * fire-and-forget: it attaches the request headers as JSON in a delivery header and completes with
 * Empty at once, whatever the handler does later. request waits for the handler's string reply,
 * parses it into the given builder's message type, and turns any failure into an INTERNAL gRPC
 * status. Both helpers use the coreVertx event bus, so the handler verticles must be registered
 * before calls arrive.
 */
package io.arenadata.adbm.agent.grpc;

import ADBM.VertxAdbmAgentServiceGrpc;
import ADBM.agent.ActualizeRolesResponse;
import ADBM.agent.AdbInfoRequest;
import ADBM.agent.AdbInfoResponse;
import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.CheckClusterStoppedRequest;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.CommandRequest;
import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.EmptyRequest;
import ADBM.agent.GetAdbConfigFilesForBackupResponse;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRestoreRequest;
import ADBM.agent.PrepareSegmentDataDirsRequest;
import ADBM.agent.RecoverClusterRequest;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.agent.StartBackupRequest;
import ADBM.agent.StartRestoreRequest;
import ADBM.agent.TerminateRequest;
import ADBM.agent.VerifyRestorePointRequest;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.Headers;

import com.google.protobuf.Empty;
import com.google.protobuf.Message;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.MessageMetadata;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.grpc.Status;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The agent's gRPC service: each call puts its request, as protobuf JSON, on the event bus at its
 * operation's address. Five operations reply there; the others report to the manager later, so
 * their call returns once the request is on the bus.
 */
@Service
public class VertxGrpcAdbmAgentService extends VertxAdbmAgentServiceGrpc.AdbmAgentServiceVertxImplBase {
    /**
     * The coreVertx instance, whose event bus the handler verticles listen on.
     */
    private final Vertx vertx;

    public VertxGrpcAdbmAgentService(@Qualifier("coreVertx") Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Goes through request, which forwards only the body, so no headers reach this handler.
     */
    @Override
    public Future<AdbSegmentConfigurationResponse> getAdbSegmentConfigurations(EmptyRequest request) {
        return request(AgentOperation.GET_ADB_SEGMENT_CONFIGURATIONS, request, AdbSegmentConfigurationResponse.newBuilder());
    }

    /**
     * Waits for the handler's JSON reply and parses it into an AdbInfoResponse.
     */
    @Override
    public Future<AdbInfoResponse> getAdbVersion(AdbInfoRequest request) {
        return request(AgentOperation.GET_ADB_VERSION, request, AdbInfoResponse.newBuilder());
    }

    /**
     * Returns Empty before the command runs, so this reply says nothing about the command's
     * outcome.
     */
    @Override
    public Future<Empty> executeCommand(CommandRequest request) {
        return send(AgentOperation.EXECUTE_COMMAND, request, request.getHeaders());
    }

    @Override
    public Future<Empty> applyConfig(ApplyBackupConfigRequest request) {
        return send(AgentOperation.APPLY_CONFIG, request, request.getHeaders());
    }

    @Override
    public Future<Empty> verifyRestorePoint(VerifyRestorePointRequest request) {
        return send(AgentOperation.VERIFY_RESTORE_POINT, request, request.getHeaders());
    }

    @Override
    public Future<Empty> startBinaryBackup(StartBackupRequest request) {
        return send(AgentOperation.START_BINARY_BACKUP, request, request.getHeaders());
    }

    /**
     * Success here means only that the message was handed to the bus, even if no handler is
     * registered at that address.
     */
    @Override
    public Future<Empty> terminate(TerminateRequest request) {
        return send(AgentOperation.TERMINATE, request, request.getHeaders());
    }

    /**
     * Goes through send despite its name, so the backup info itself is not in this reply.
     */
    @Override
    public Future<Empty> getBackupInfo(GetBackupInfoRequest request) {
        return send(AgentOperation.GET_BACKUP_INFO, request, request.getHeaders());
    }

    @Override
    public Future<Empty> startBinaryRestore(StartRestoreRequest request) {
        return send(AgentOperation.START_BINARY_RESTORE, request, request.getHeaders());
    }

    @Override
    public Future<Empty> saveS3SslCertificate(SaveS3SslCertificateRequest request) {
        return send(AgentOperation.SAVE_S3_SSL_CERTIFICATE, request, request.getHeaders());
    }

    /**
     * Replies with certificate details parsed into GetS3CaCertResponse.
     */
    @Override
    public Future<GetS3CaCertResponse> getS3SslCertificatesDetails(GetS3SslCertificatesDetailsRequest request) {
        return request(AgentOperation.GET_S3_SSL_CERTIFICATES_DETAILS, request, GetS3CaCertResponse.newBuilder());
    }

    @Override
    public Future<Empty> cleanupBackup(CleanupBackupRequest request) {
        return send(AgentOperation.CLEANUP_BACKUP, request, request.getHeaders());
    }

    @Override
    public Future<Empty> checkClusterStopped(CheckClusterStoppedRequest request) {
        return send(AgentOperation.CHECK_CLUSTER_STOPPED, request, request.getHeaders());
    }

    @Override
    public Future<Empty> recoverCluster(RecoverClusterRequest request) {
        return send(AgentOperation.RECOVER_CLUSTER, request, request.getHeaders());
    }

    @Override
    public Future<Empty> createPgBackRestConfigFiles(CreateBackupConfigFilesRequest request) {
        return send(AgentOperation.CREATE_PGBACKREST_CONFIG_FILES, request, request.getHeaders());
    }

    @Override
    public Future<Empty> createStreamPgBackRestConfigFile(CreateStreamConfigFileRequest request) {
        return send(AgentOperation.CREATE_STREAM_PGBACKREST_CONFIG_FILE, request, request.getHeaders());
    }

    @Override
    public Future<Empty> prepareSegmentsDataDirs(PrepareSegmentDataDirsRequest request) {
        return send(AgentOperation.PREPARE_SEGMENTS_DATA_DIRS, request, request.getHeaders());
    }

    @Override
    public Future<Empty> backupAdbConfigFiles(BackupAdbConfigFilesRequest request) {
        return send(AgentOperation.BACKUP_ADB_CONFIG_FILES, request, request.getHeaders());
    }

    @Override
    public Future<Empty> restoreAdbConfigFiles(RestoreAdbConfigFilesRequest request) {
        return send(AgentOperation.RESTORE_ADB_CONFIG_FILES, request, request.getHeaders());
    }

    /**
     * Takes no input and replies with GetAdbConfigFilesForBackupResponse parsed from the handler's
     * JSON.
     */
    @Override
    public Future<GetAdbConfigFilesForBackupResponse> getAdbFilesForBackup(EmptyRequest request) {
        return request(AgentOperation.GET_ADB_FILES_FOR_BACKUP, request, GetAdbConfigFilesForBackupResponse.newBuilder());
    }

    @Override
    public Future<Empty> verifyStorageAccess(VerifyStorageRequest request) {
        return send(AgentOperation.VERIFY_STORAGE_ACCESS, request, request.getHeaders());
    }

    /**
     * Replies with ActualizeRolesResponse, and a handler failure surfaces as an INTERNAL status.
     */
    @Override
    public Future<ActualizeRolesResponse> actualizeRoles(EmptyRequest request) {
        return request(AgentOperation.ACTUALIZE_ROLES, request, ActualizeRolesResponse.newBuilder());
    }

    @Override
    public Future<Empty> awaitSegmentReady(AwaitSegmentReadyRequest request) {
        return send(AgentOperation.AWAIT_SEGMENT_READY, request, request.getHeaders());
    }

    @Override
    public Future<Empty> recoverSegment(RecoverSegmentRequest request) {
        return send(AgentOperation.RECOVER_SEGMENT, request, request.getHeaders());
    }

    @Override
    public Future<Empty> copyS3Certificate(CopyS3CertificateRequest request) {
        return send(AgentOperation.COPY_S3_CERTIFICATE, request, request.getHeaders());
    }

    /**
     * Returns without waiting for the handler, whose later work is not reflected in this call's
     * result.
     */
    @Override
    public Future<Empty> logicalBackup(LogicalBackupRequest request) {
        return send(AgentOperation.LOGICAL_BACKUP, request, request.getHeaders());
    }

    @Override
    public Future<Empty> logicalRestore(LogicalRestoreRequest request) {
        return send(AgentOperation.LOGICAL_RESTORE, request, request.getHeaders());
    }

    @Override
    public Future<Empty> deleteLogicalBackup(DeleteLogicalBackupRequest request) {
        return send(AgentOperation.DELETE_LOGICAL_BACKUP, request, request.getHeaders());
    }

    @Override
    public Future<Empty> saveDDboostPluginConfig(SaveDDboostPluginConfigRequest request) {
        return send(AgentOperation.SAVE_DDBOOST_CONFIG, request, request.getHeaders());
    }

    @Override
    public Future<Empty> saveS3PluginConfig(SaveS3PluginConfigRequest request) {
        return send(AgentOperation.SAVE_S3_PLUGIN_CONFIG, request, request.getHeaders());
    }

    /**
     * Headers travel as JSON in the delivery header named by MessageMetadata.HEADERS, apart from
     * the body. No reply handler is registered, so a missing consumer or a failing handler stays
     * invisible to the gRPC caller.
     */
    private Future<Empty> send(AgentOperation operation, Message request, Headers headers) {
        vertx.eventBus().send(operation.getName(), ProtoUtil.protobufToJson(request), new DeliveryOptions()
                .addHeader(MessageMetadata.HEADERS.getHeader(), ProtoUtil.protobufToJson(headers)));
        // eventBus.send returns immediately, so this future is complete before any handler runs.
        return Future.succeededFuture(Empty.getDefaultInstance());
    }

    /**
     * No DeliveryOptions are passed, so the event bus default reply timeout applies, and a timeout
     * or missing consumer also becomes INTERNAL. Unlike send, no headers are attached. The cast to
     * T relies on replyBuilder building a T; getAdbVersion, for example, passes
     * AdbInfoResponse.newBuilder() for a Future<AdbInfoResponse>.
     */
    private <T extends Message> Future<T> request(AgentOperation operation, Message request, Message.Builder replyBuilder) {
        // The reply body is typed as String, so the handler must reply with JSON text that the
        // builder can parse.
        return vertx.eventBus().<String>request(operation.getName(), ProtoUtil.protobufToJson(request))
                .map(reply -> ProtoUtil.<T>jsonToProtobuf(reply.body(), replyBuilder))
                // The handler's failure message reaches the caller as the call's status description.
                .recover(error -> Future.failedFuture(Status.INTERNAL.withDescription(error.getMessage()).asRuntimeException()));
    }
}
