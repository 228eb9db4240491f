package io.gravitee.secrets.api.core;

import com.google.common.collect.Multimap;

/**
 * Stand-in for the host's address of a secret: the provider, the secret's path and the key of one
 * of its entries.
 */
public record SecretURL(String provider, String path, String key, Multimap<String, String> query, boolean watch) {
}
