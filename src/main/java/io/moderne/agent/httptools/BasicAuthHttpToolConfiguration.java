/*
 * Describes an HTTP tool's endpoint, credentials and read timeout, and checks that the endpoint
 * answers. checkConnectivity adds a basic auth header only when both username and password are
 * set. It sends a HEAD request bounded by the read timeout and emits true on any successful
 * answer. A failure becomes a constraint violation and false when a validator context is given,
 * and an error when the context is null.
 */
package io.moderne.agent.httptools;

import jakarta.validation.ConstraintValidatorContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * The settings of an HTTP tool reached with basic auth.
 */
public interface BasicAuthHttpToolConfiguration {
    @Nullable
    String getUsername();

    @Nullable
    String getPassword();

    Duration getReadTimeout();

    URI getUri();

    /**
     * Encodes "username:password" as UTF-8 Base64, so "u" and "p" give "Basic dTpw"; a null part
     * is concatenated as the text "null".
     */
    default String createEncodedBasicAuthHeader() {
        return "Basic " + Base64.getEncoder()
                .encodeToString((getUsername() + ":" + getPassword()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a HEAD request to the tool's URI and emits true on a successful answer. The client is built
     * from the builder now, so later changes to the builder do not reach this request.
     */
    default Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        // Both credentials are needed; with either one null no Authorization header is sent at
        // all.
        String authHeader = getUsername() == null || getPassword() == null ? null : createEncodedBasicAuthHeader();
        return webClientBuilder
                .build()
                .head()
                .uri(getUri())
                .headers(headers -> {
                    if (authHeader != null)
                        headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                })
                .retrieve()
                .toBodilessEntity()
                .timeout(getReadTimeout())
                .thenReturn(true)
                .onErrorResume(t -> {
                    // HTTP error answers report their reason phrase, such as "Unauthorized" for a
                    // 401 status line; timeouts and connection failures report the exception
                    // message.
                    String message = t instanceof WebClientResponseException responseException ?
                            responseException.getStatusText() :
                            t.getMessage();
                    // The default message is replaced so the violation carries the failure text,
                    // and the error is absorbed into false.
                    if (context != null) {
                        context.disableDefaultConstraintViolation();
                        context
                                .buildConstraintViolationWithTemplate("Connection verification errored with " + message + "\n\tVerify configuration url and credentials.")
                                .addConstraintViolation();
                        return Mono.just(false);
                    } else {
                        // Without a context the original error reaches the subscriber, so block()
                        // throws it.
                        return Mono.error(t);
                    }
                });
    }
}
