/*
 * Writes a pgBackRest INI configuration file from an ApplyBackupConfigRequest, replacing any file
 * at the configured path. create opens one writer and calls the section writers in a fixed order:
 * repository, retention and bundle settings, exclude and archive-timeout, timeouts, compression,
 * logging, fast start, fixed expire, fork and checksum options, and last one section per stanza.
 * Every option before the first stanza header belongs to [global], so stanza sections must come
 * last. Durations arrive in milliseconds and are written as seconds with one decimal.
 */
package io.arenadata.adbm.agent.factory.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupGeneralOption;
import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupTimeoutOption;
import ADBM.agent.Stanza;

import io.arenadata.adbm.agent.factory.PgBackRestConfigFileGenerator;
import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PgBackRestConfigFileGeneratorImpl implements PgBackRestConfigFileGenerator {
    private static final Logger log = LoggerFactory.getLogger(PgBackRestConfigFileGeneratorImpl.class);
    private static final double MILLISECONDS_IN_SECOND = 1000d;
    /**
     * Separates the entries in the single exclude path string; each piece becomes its own exclude
     * line.
     */
    private static final String EXCLUDE_PATH_DELIMITER = ";";
    /**
     * Formatted with the cluster id from the request headers, so each cluster gets its own lock
     * directory, e.g. cluster 7 uses /tmp/adbm/7.
     */
    private static final String LOCK_PATH_TEMPLATE = "/tmp/adbm/%d";

    @Override
    public void create(PgBackRestConfigParameter configParameter) {
        ApplyBackupConfigRequest request = configParameter.getRequest();
        // try-with-resources flushes and closes the writer both on success and on failure. A
        // failure partway still leaves the lines written so far in the file.
        try (PrintWriter writer = getPrintWriter(configParameter.getConfigPath())) {
            writeBackupStorageOption(configParameter, writer);
            writeBackupRepositoryOption(request, writer);
            writeBackupTimeoutOption(request, writer);
            writeBackupCompressionOption(request, writer);
            writeBackupGeneralOption(request, writer);
            writeRunOption(request, writer);
            writeExpire(writer);
            writeFork(writer);
            writeCheckSum(writer);
            writeBackupStanza(request, writer);
            log.debug("Pgbackrest configuration file has been created successfully");
        } catch (Exception e) {
            log.error("Failed to write data to the pgbackrest configuration file: " + e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    private PrintWriter getPrintWriter(String configFilePath) throws IOException {
        return new PrintWriter(new FileWriter(configFilePath, StandardCharsets.UTF_8));
    }

    private void writeBackupStorageOption(PgBackRestConfigParameter configParameter, PrintWriter writer) {
        ApplyBackupConfigRequest request = configParameter.getRequest();
        // The [global] header opens the section that holds every following option until the first
        // stanza header.
        writer.println("[global]");

        BackupRepositoryStorage storage = request.getRepositoryOps().getStorage();
        writer.println("repo1-type=" + storage.getStorageType().name().toLowerCase(Locale.ROOT));
        for (BackupRepositoryStorageConfigParam param : storage.getStorageConfigList()) {
            // Each known parameter name maps to one repo1 option. The keyType and uriType values
            // are lowercased, and the others are written as given. An unrecognised name writes an
            // empty line instead of an option.
            switch (param.getName()) {
                case "path":
                    writer.println("repo1-path=" + param.getValue());
                    break;
                case "bucket":
                    writer.println("repo1-s3-bucket=" + param.getValue());
                    break;
                case "endpoint":
                    writer.println("repo1-s3-endpoint=" + param.getValue());
                    break;
                case "region":
                    writer.println("repo1-s3-region=" + param.getValue());
                    break;
                case "keyType":
                    writer.println("repo1-s3-key-type=" + param.getValue().toLowerCase(Locale.ROOT));
                    break;
                case "key":
                    writer.println("repo1-s3-key=" + param.getValue());
                    break;
                case "keySecret":
                    writer.println("repo1-s3-key-secret=" + param.getValue());
                    break;
                case "caFile":
                    String filename = param.getValue();
                    // The caFile value is a file name, resolved against the configured S3
                    // certificate directory.
                    String absolutePath = getS3CaCertificateAbsolutePath(configParameter.getS3CertPath(), filename);
                    writer.println("repo1-storage-ca-file=" + absolutePath);
                    break;
                case "uriType":
                    writer.println("repo1-s3-uri-style=" + param.getValue().toLowerCase(Locale.ROOT));
                    break;
                default:
                    writer.println();
                    break;
            }
        }

        BackupGeneralOption generalOps = request.getGeneralOps();
        // Archive retention is tied to full backups and uses the same count as full retention,
        // e.g. fullNum 2 gives repo1-retention-full=2 and repo1-retention-archive=2.
        writer.println("repo1-retention-full=" + generalOps.getFullNum());
        writer.println("repo1-retention-archive-type=full");
        writer.println("repo1-retention-archive=" + generalOps.getFullNum());
        writer.println("repo1-retention-diff=" + generalOps.getDiffNum());
        writer.println("repo1-bundle=y");
        // The limit value is followed by its unit's enum name without the first character, while
        // bundle size below appends the whole unit name.
        writer.println("repo1-bundle-limit=" + generalOps.getBundleLimit() +
                generalOps.getBundleLimitUnit().name().substring(1));
        writer.println("repo1-bundle-size=" + generalOps.getBundleSize() +
                generalOps.getBundleSizeUnit().name());
        writer.println("repo1-block=" + (generalOps.getUseBlockIncrementalBackup() ? "y" : "n"));
        writer.println("lock-path=" + String.format(LOCK_PATH_TEMPLATE, request.getHeaders().getClusterId()));

        writer.println();
    }

    /**
     * Joins directory and file name with exactly one slash, e.g. /etc/certs with ca.pem and
     * /etc/certs/ with ca.pem both give /etc/certs/ca.pem.
     */
    public String getS3CaCertificateAbsolutePath(String directoryPath, String certFileName) {
        return directoryPath.endsWith("/") ? directoryPath + certFileName : directoryPath + "/" + certFileName;
    }

    private void writeBackupRepositoryOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        // A null or empty exclude path writes no exclude option; archive-timeout is written when it
        // is set, with or without an exclude path.
        if (StringUtils.isNotEmpty(request.getRepositoryOps().getExcludePath())) {
            writeExcludeOption(request.getRepositoryOps().getExcludePath(), writer);
            writer.println();
        }
        // A timeout of 0 counts as unset; e.g. 60000 is written as archive-timeout=60.0.
        if (request.getRepositoryOps().getArchiveTimeout() > 0) {
            writer.println("archive-timeout=" + msToDblSec(request.getRepositoryOps().getArchiveTimeout()));
        }
    }

    private void writeExcludeOption(String excludePath, PrintWriter writer) {
        // String.split drops trailing empty pieces, so a;b; writes exclude=a and exclude=b only.
        Stream.of(excludePath.split(EXCLUDE_PATH_DELIMITER))
                .forEach(path -> writer.println("exclude=" + path));
    }

    private void writeBackupTimeoutOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        // An empty timeout list writes only the closing blank line, and a timeout type not listed
        // below writes an empty line.
        for (BackupTimeoutOption timeoutOption : request.getTimeoutOpsList()) {
            switch (timeoutOption.getTimeoutType()) {
                case DB:
                    writer.println("db-timeout=" + msToDblSec(timeoutOption.getTimeoutMs()));
                    break;
                case PROTOCOL:
                    writer.println("protocol-timeout=" + msToDblSec(timeoutOption.getTimeoutMs()));
                    break;
                case IO:
                    writer.println("io-timeout=" + msToDblSec(timeoutOption.getTimeoutMs()));
                    break;
                default:
                    writer.println();
                    break;
            }
        }
        writer.println();
    }

    private String msToDblSec(long ms) {
        // Divides by 1000 as a double and rounds to one decimal, half up. For example, 1500 gives
        // 1.5, 1250 gives 1.3 and 30000 gives 30.0.
        return BigDecimal.valueOf(ms / MILLISECONDS_IN_SECOND).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    private void writeBackupCompressionOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        writer.println("compress-type=" + request.getCompressionOps().getCompressionType().name().toLowerCase(Locale.ROOT));
        writer.println("compress-level=" + request.getCompressionOps().getLevel());
        // The buffer size is written as the number followed directly by the unit's enum name.
        writer.println("buffer-size=" + request.getCompressionOps().getBufferSize() +
                request.getCompressionOps().getBufferSizeUnit().name());
        writer.println("process-max=" + request.getCompressionOps().getProcessMax());
        writer.println();
    }

    private void writeBackupGeneralOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        writer.println("log-level-console=" +
                request.getGeneralOps().getConsoleLogLevel().getLogLevel().name().toLowerCase(Locale.ROOT));
        writer.println("log-level-file=" +
                request.getGeneralOps().getFileLogLevel().getLogLevel().name().toLowerCase(Locale.ROOT));
        writer.println("log-path=" + request.getGeneralOps().getFileLogPath());
        writer.println();
    }

    private void writeRunOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        writer.println("start-fast=" + request.getRunOps().getFastStart());
        writer.println();
    }

    private void writeBackupStanza(ApplyBackupConfigRequest request, PrintWriter writer) {
        // Each stanza becomes its own section with one pg1 data path and port. With no stanzas,
        // the file has only the global section.
        for (Stanza stanza : request.getStanzaList()) {
            writer.println("[" + stanza.getName() + "]");
            writer.println("pg1-path=" + stanza.getDataPath());
            writer.println("pg1-port=" + stanza.getPort());
            writer.println();
        }
    }

    private void writeExpire(PrintWriter writer) {
        // Fixed setting that does not depend on the request: automatic expiry is turned off.
        writer.println("expire-auto=n");
        writer.println();
    }

    private void writeFork(PrintWriter writer) {
        writer.println("fork=GPDB");
        writer.println();
    }

    private void writeCheckSum(PrintWriter writer) {
        writer.println("checksum-page=n");
        writer.println();
    }
}
