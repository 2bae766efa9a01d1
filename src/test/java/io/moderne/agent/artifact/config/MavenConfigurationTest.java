/*
 * Tests MavenConfiguration's JSON defaults, URL validation and connectivity checks. Requests go to
 * a MockWebServer that answers from a queue of enqueued responses in order. Each check consumes
 * one queued response per request it makes. The checks are run with and without a mocked validator
 * context, which decides whether a failure yields false or an exception.
 */
package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.*;

class MavenConfigurationTest {
    final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
    /**
     * One server per test instance; it starts on the first url() call and is shut down after each
     * test.
     */
    final MockWebServer server = new MockWebServer();

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    void readsSettingsFromJsonWithDefaults() throws Exception {
        MavenConfiguration full = mapper.readValue("""
                {"url": "https://repo.example.com/maven", "username": "alice", "password": "s3cret",
                 "proxy": {"host": "proxy.example.com", "port": 3128}, "snapshots": false, "readTimeout": "PT5S"}
                """, MavenConfiguration.class);
        assertEquals("alice", full.getUsername());
        assertEquals("s3cret", full.getPassword());
        assertEquals(3128, full.getProxy().getPort());
        assertFalse(full.getSnapshots());
        assertEquals(Duration.ofSeconds(5), full.getReadTimeout());
        assertEquals(URI.create("https://repo.example.com/maven"), full.getUri());
        assertTrue(full.toString().contains("proxy.example.com"));
        // toString must show the proxy but hide both credentials.
        assertFalse(full.toString().contains("alice"));
        assertFalse(full.toString().contains("s3cret"));

        // Only the URL is given, so every value asserted below comes from the defaults.
        MavenConfiguration plain = mapper.readValue("{\"url\": \"https://repo.example.com/maven\"}", MavenConfiguration.class);
        assertEquals(Paths.get(System.getProperty("user.home"), ".moderne-maven"), plain.getLocalRepository());
        assertEquals(Duration.ofSeconds(30), plain.getReadTimeout());
        assertTrue(plain.getReleases() && plain.getSnapshots() && plain.isAstSource() && plain.isRecipeSource());
    }

    @Test
    void validatesUrl() throws Exception {
        try (var factory = Validation.buildDefaultValidatorFactory()) {
            Validator validator = factory.getValidator();
            assertTrue(validator.validate(config(new URL("https://repo.example.com/maven"))).isEmpty());
            // A null URL yields only the "must be provided" message, since ValidURL lets null
            // pass.
            assertEquals(List.of("Maven URL must be provided"),
                    validator.validate(config(null)).stream().map(ConstraintViolation::getMessage).toList());
            // java.net.URL accepts the space but toURI rejects it, so URLValidator reports the
            // violation.
            assertEquals(List.of("Must be a valid URL"),
                    validator.validate(config(new URL("https://repo.example.com/my repo"))).stream().map(ConstraintViolation::getMessage).toList());
        }
    }

    @Test
    void checksConnectivityWithBasicAuth() throws Exception {
        MavenConfiguration config = config(server.url("/repo").url());
        config.setUsername("u");
        config.setPassword("p");
        config.setReadTimeout(null);

        // An empty MockResponse answers 200, so the check emits true.
        server.enqueue(new MockResponse());
        assertTrue(config.checkConnectivity(null, WebClient.builder()).block());
        RecordedRequest request = server.takeRequest();
        assertEquals("HEAD", request.getMethod());
        // The expected value is the Base64 of "u:p" built by createEncodedBasicAuthHeader.
        assertEquals("Basic dTpw", request.getHeader("Authorization"));

        // The one-second header delay outlasts the 200 ms timeout, so the check fails.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        config.setReadTimeout(Duration.ofMillis(200));
        // With the password removed, no Authorization header should be sent.
        config.setPassword(null);
        assertThrows(RuntimeException.class, () -> config.checkConnectivity(null, WebClient.builder()).block());
        // The server still recorded the timed-out request; the bounded wait keeps a missing
        // request from hanging the test.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS).getHeader("Authorization"));
        config.setPassword("p");
        config.setReadTimeout(null);

        // The status line's reason phrase, "Unauthorized", is what ends up in the violation
        // message.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 401 Unauthorized"));
        // Deep stubs let the chained
        // buildConstraintViolationWithTemplate(...).addConstraintViolation() call run without
        // setup.
        ConstraintValidatorContext context = mock(ConstraintValidatorContext.class, RETURNS_DEEP_STUBS);
        assertFalse(config.checkConnectivity(context, WebClient.builder()).block());
        verify(context).buildConstraintViolationWithTemplate(contains("errored with Unauthorized"));

        server.enqueue(new MockResponse().setResponseCode(401));
        assertThrows(RuntimeException.class, () -> config.checkConnectivity(null, WebClient.builder()).block());
    }

    @Test
    void checksGitHubPackagesTokenScopes() throws Exception {
        MavenConfiguration config = config(new URL("http://maven.pkg.test/o/r"));
        config.setUsername("u");
        config.setPassword("p");
        List<URI> urls = new CopyOnWriteArrayList<>();
        // The filter records each requested URL, then redirects the request to the mock server so
        // the test host names never need to resolve.
        WebClient.Builder builder = WebClient.builder().filter((request, next) -> {
            urls.add(request.url());
            return next.exchange(ClientRequest.from(request).url(server.url("/").uri()).build());
        });

        for (int i = 0; i < 2; i++)
            server.enqueue(new MockResponse().setHeader("x-oauth-scopes", "repo, read:packages"));
        assertTrue(config.checkConnectivity(null, builder).block());
        assertEquals(List.of(URI.create("http://maven.pkg.test/o/r"), URI.create("http://api.test")), urls);
        assertEquals("Basic dTpw", server.takeRequest().getHeader("Authorization"));
        assertEquals("Basic dTpw", server.takeRequest().getHeader("Authorization"));

        // Four responses cover two failing checks of two requests each: one with a context and one
        // without.
        for (int i = 0; i < 4; i++)
            server.enqueue(new MockResponse().setHeader("x-oauth-scopes", "repo"));
        ConstraintValidatorContext context = mock(ConstraintValidatorContext.class, RETURNS_DEEP_STUBS);
        assertFalse(config.checkConnectivity(context, builder).block());
        verify(context).buildConstraintViolationWithTemplate(contains("Available: [repo]"));
        // Without a context the missing scope surfaces as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> config.checkConnectivity(null, builder).block());
    }

    /**
     * Sets only the URL; every other field keeps its default.
     */
    static MavenConfiguration config(URL url) {
        MavenConfiguration config = new MavenConfiguration();
        config.setUrl(url);
        return config;
    }
}
