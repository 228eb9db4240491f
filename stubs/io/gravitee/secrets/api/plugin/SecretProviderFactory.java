package io.gravitee.secrets.api.plugin;

/**
 * Stand-in for the host's factory of a secret-provider plug-in.
 */
public interface SecretProviderFactory<C extends SecretManagerConfiguration> {

    SecretProvider create(C configuration);
}
