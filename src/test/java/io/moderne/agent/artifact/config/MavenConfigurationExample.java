/*
 * Command-line check of a Maven repository configuration read from the JSON file named by the
 * first argument. Each validation violation is printed as path and message, and any violation ends
 * the run with status 1. Otherwise the configuration and the connectivity result are printed.
 */
package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;

import java.io.File;
import java.util.Set;

import org.springframework.web.reactive.function.client.WebClient;

/**
 * Reads a repository's settings from the JSON file named by the first argument, validates them and
 * checks connectivity, as a caller of the library would.
 */
public class MavenConfigurationExample {
    public static void main(String[] args) throws Exception {
        MavenConfiguration config = new ObjectMapper().findAndRegisterModules()
                .readValue(new File(args[0]), MavenConfiguration.class);
        // try-with-resources closes the validator factory once validation is done.
        try (var factory = Validation.buildDefaultValidatorFactory()) {
            Set<ConstraintViolation<MavenConfiguration>> violations = factory.getValidator().validate(config);
            if (!violations.isEmpty()) {
                violations.forEach(v -> System.out.println(v.getPropertyPath() + ": " + v.getMessage()));
                System.exit(1);
            }
        }
        System.out.println(config);
        try {
            // A null context makes a failed check surface as an exception from block(), whose
            // message is printed before exiting with status 1.
            System.out.println("connectivity: " + config.checkConnectivity(null, WebClient.builder()).block());
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
