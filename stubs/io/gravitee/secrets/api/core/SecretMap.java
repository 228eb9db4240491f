package io.gravitee.secrets.api.core;

import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the host's secret: its entries by name.
 */
public record SecretMap(Map<String, String> entries) {

    public Optional<Secret> getSecret(SecretURL secretURL) {
        return Optional.ofNullable(entries.get(secretURL.key())).map(Secret::new);
    }
}
