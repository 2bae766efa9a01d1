package io.moderne.agent.httpproxy;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * The proxy a repository is reached through.
 */
@Data
public class ProxyConfig {
    @Nullable
    String host;
    int port;
}
