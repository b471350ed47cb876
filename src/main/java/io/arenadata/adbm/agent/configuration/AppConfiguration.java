/*
 * Declares shared infrastructure beans: a primary JSON mapper, a YAML mapper, and a future
 * executor bound to the Vert.x instance qualified as coreVertx; unqualified ObjectMapper injection
 * points receive the JSON mapper because of @Primary.
 */
package io.arenadata.adbm.agent.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.impl.FutureExecutorImpl;
import io.vertx.core.Vertx;
import io.vertx.core.json.jackson.DatabindCodec;

import java.time.Clock;

import lombok.val;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class AppConfiguration {

    /**
     * Static constant, not a bean; it reads the current instant in UTC.
     */
    public static final Clock SYSTEM_CLOCK = Clock.systemUTC();

    @Bean("jsonMapper")
    @Primary
    public ObjectMapper objectMapper() {
        // DatabindCodec.mapper() is the mapper Vert.x itself uses for JSON, so the changes below
        // also affect Vert.x JSON encoding.
        val mapper = DatabindCodec.mapper();
        mapper.registerModule(new JavaTimeModule());
        // java.time values are then written as ISO-8601 text instead of numeric epoch values.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }

    @Bean("yamlMapper")
    public ObjectMapper yamlMapper() {
        // The JavaTimeModule registered above is not added to this mapper.
        return new ObjectMapper(new YAMLFactory());
    }

    @Bean
    public FutureExecutor futureExecutor(@Qualifier("coreVertx") Vertx vertx) {
        return new FutureExecutorImpl(vertx);
    }
}
