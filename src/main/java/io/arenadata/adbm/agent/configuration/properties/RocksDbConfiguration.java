/*
 * Creates the RocksDB store bean and the properties it opens from. rocksDbProperties pairs the
 * configured rocksDb.path with a prefix taken from the build version. rocksDb receives those
 * properties and opens the store at that path, creating any missing directories first. Errors are
 * logged and rethrown as RuntimeException, so bean creation fails.
 */
package io.arenadata.adbm.agent.configuration.properties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lombok.extern.slf4j.Slf4j;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class RocksDbConfiguration {

    @Bean("rocksDb")
    public RocksDB rocksDb(RocksDbProperties rocksDbProperties) {
        // The native library must be loaded before any Options or RocksDB object is built.
        RocksDB.loadLibrary();

        // Options is closed by try-with-resources after open returns. The store and missing column
        // families are created if absent.
        try (final Options options = new Options()
                .setCreateIfMissing(true)
                .setCreateMissingColumnFamilies(true)) {

            File baseDir = new File(rocksDbProperties.getPath());
            // a bare relative path has no parent directory
            if (baseDir.getParentFile() != null && !Files.exists(baseDir.getParentFile().toPath())) {
                Files.createDirectories(baseDir.getParentFile().toPath());
            }

            // Resolves the path against the working directory, so a relative path still gets its
            // directory created.
            if (!Files.exists(baseDir.getAbsoluteFile().toPath())) {
                Files.createDirectories(baseDir.getAbsoluteFile().toPath());
            }

            RocksDB db = RocksDB.open(options, rocksDbProperties.getPath());
            log.info("RocksDB initialized");
            return db;

        } catch (RocksDBException | IOException e) {
            log.error("Error initializing RocksDB: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Bean
    public RocksDbProperties rocksDbProperties(@Value("${rocksDb.path}") String rocksDbPath,
                                               BuildProperties buildProperties) {
        // For example, build version 1.2.0 gives the prefix /versions/1.2.0.
        String prefix = "/versions/" + buildProperties.getVersion();
        return new RocksDbProperties(prefix, rocksDbPath);
    }
}
