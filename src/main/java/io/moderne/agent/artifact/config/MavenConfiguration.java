/*
 * Holds the settings for one Maven repository and checks whether it can be reached. Getters fill
 * in defaults for unset values: a local repository under the user's home directory, a 30-second
 * read timeout, and true for the four nullable Boolean flags. checkConnectivity runs the inherited
 * check from BasicAuthHttpToolConfiguration. For hosts starting with "maven.pkg." it also sends a
 * HEAD request to the matching "api." host, reads the granted OAuth scopes, and combines both
 * results with logical AND. With a validation context, failures become constraint violations and
 * false; without one, they become errors.
 */
package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
@JsonIdentityInfo(
        generator = ObjectIdGenerators.IntSequenceGenerator.class,
        property = "@ref"
)
public class MavenConfiguration implements BasicAuthHttpToolConfiguration {
    /**
     * getUri and checkConnectivity dereference url without null checks, so they rely on this
     * constraint having held.
     */
    @NotNull(message = "Maven URL must be provided")
    @ValidURL
    URL url;

    /**
     * The credentials are kept out of Lombok's toString and out of Java serialization.
     */
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;
    @Nullable
    ProxyConfig proxy;
    @Nullable
    String localRepository;
    boolean valid;
    /**
     * These primitive flags default to false when absent, unlike the nullable flags below, which
     * read as true when unset.
     */
    boolean skipSsl;
    boolean skipValidateConnectivity;
    @Nullable
    Boolean releases;
    @Nullable
    Boolean snapshots;
    @Nullable
    Boolean astSource;
    @Nullable
    Boolean recipeSource;

    @Nullable Duration readTimeout;

    /**
     * This hand-written getter takes the place of Lombok's getter and converts the stored string
     * to a Path, e.g. null becomes <user.home>/.moderne-maven.
     */
    public Path getLocalRepository() {
        return localRepository == null ?
                Paths.get(System.getProperty("user.home")).resolve(".moderne-maven") :
                Paths.get(localRepository);
    }

    @Override
    public Duration getReadTimeout() {
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(30));
    }

    /**
     * Only an explicit false disables the flag; null counts as enabled, and the three getters
     * below follow the same rule.
     */
    public Boolean getReleases() {
        return releases == null || releases;
    }

    public Boolean getSnapshots() {
        return snapshots == null || snapshots;
    }

    public boolean isAstSource() {
        return astSource == null || astSource;
    }

    public boolean isRecipeSource() {
        return recipeSource == null || recipeSource;
    }

    /**
     * The URISyntaxException is wrapped unchecked, so a URL whose characters are not valid in a
     * URI throws here.
     */
    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        // Mono is lazy: neither this check nor the scope request below runs until the combined
        // result is subscribed.
        Mono<Boolean> rootResult = BasicAuthHttpToolConfiguration.super.checkConnectivity(context, webClientBuilder);
        // Extra check for github packages
        if (url.getHost().startsWith("maven.pkg.")) {
            // Derives the API URL from the package host with the repository's own protocol, e.g.
            // "https://maven.pkg.github.com" becomes "https://api.github.com"; the scope check queries it.
            String apiPath = url.getProtocol() + "://" + url.getHost().replace("maven.pkg.", "api.");
            // The Authorization header is set only when both username and password are present;
            // otherwise the request goes out unauthenticated.
            String authHeader = getUsername() == null || getPassword() == null ? null : createEncodedBasicAuthHeader();

            Mono<Boolean> hasScope = webClientBuilder
                    .baseUrl(apiPath)
                    .build()
                    .head()
                    .headers(headers -> {
                        if (authHeader != null)
                            headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                        headers.add(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                    })
                    .retrieve()
                    .toBodilessEntity()
                    .flatMap(response -> {
                        // Each header value is split on commas, trimmed and stripped of blanks,
                        // and repeated header lines are merged, e.g. "repo, read:packages,,"
                        // yields {repo, read:packages}; if the header is absent, the set stays
                        // empty and the check fails.
                        Set<String> scopes = new HashSet<>();
                        List<String> headers = response.getHeaders().get("x-oauth-scopes");
                        if (headers != null && !headers.isEmpty())
                            for (String header : headers) {
                                scopes
                                        .addAll(Arrays.stream(header.split(","))
                                                .map(String::trim)
                                                .filter(s -> !s.isEmpty())
                                                .collect(Collectors.toSet()));
                            }
                        // "repo" is required plus either package scope, e.g. {repo,
                        // write:packages} passes while {read:packages} alone fails.
                        boolean hasRequiredScopes = scopes
                                .contains("repo") &&
                                (scopes
                                        .contains("read:packages") ||
                                        scopes
                                                .contains("write:packages"));
                        if (!hasRequiredScopes) {
                            String message = "Not all expected o-auth scopes are available for GitHub Packages Maven repository. " +
                                    "Available: %s. Required \"repo\" and either of: \"read:packages\", \"write:packages\"".formatted(scopes);
                            if (context != null) {
                                // The default violation is disabled so that only this specific
                                // message is reported.
                                context.disableDefaultConstraintViolation();
                                context
                                        .buildConstraintViolationWithTemplate("Connection verification failed with " + message + "\n\tVerify configuration url and credentials.")
                                        .addConstraintViolation();
                                return Mono.just(false);
                            } else {
                                return Mono.error(new IllegalStateException(message));
                            }
                        } else
                            return Mono.just(true);
                    })
                    .onErrorResume(t -> {
                        // When there is no context, this also receives the IllegalStateException
                        // emitted above, so a missing-scope result is logged here as well before
                        // being re-emitted.
                        log.error("Unable to retrieve o-auth scopes for GitHub Packages Maven repository", t);
                        String message = t.getMessage();
                        // For HTTP error statuses the status text, such as "Unauthorized" for a
                        // 401, replaces the exception message.
                        if (t instanceof WebClientResponseException responseException) {
                            message = responseException.getStatusText();
                        }
                        if (context != null) {
                            context.disableDefaultConstraintViolation();
                            context
                                    .buildConstraintViolationWithTemplate("Connection verification errored with " + message + "\n\tVerify configuration url and credentials.")
                                    .addConstraintViolation();
                            return Mono.just(false);
                        } else {
                            return Mono.error(t);
                        }
                    });

            // zipWith waits for both results, e.g. root true and scope false gives false; an error
            // from either one makes the combined Mono error.
            return rootResult.zipWith(hasScope, (a, b) -> a && b);
        } else {
            // Other hosts get only the inherited connectivity check.
            return rootResult;
        }
    }
}
