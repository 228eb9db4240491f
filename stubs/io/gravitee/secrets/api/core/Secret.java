package io.gravitee.secrets.api.core;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host's secret value: one entry of a secret.
 */
public record Secret(String value) {

    public String asString() {
        return value;
    }

    public byte[] asBytes() {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
