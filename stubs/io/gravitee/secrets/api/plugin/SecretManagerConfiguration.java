package io.gravitee.secrets.api.plugin;

/**
 * Stand-in for the host's marker type of a secret-provider plug-in's configuration.
 */
public interface SecretManagerConfiguration {
}
