/*
 * Resolves secrets through the "aws" secret provider plugin and caches each resolved SecretMap in
 * memory by its location. The constructor registers the plugin once the authentication settings
 * are stored. readConfiguration builds the plugin's configuration object from a flat map derived
 * from those settings. resolve serves cached entries first and only falls back to the parent
 * dispatcher on a miss.
 */
package com.mineza.am.certificate.aws.provider;

import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.api.secrets.SecretManagerConfiguration;
import io.gravitee.node.api.secrets.errors.SecretManagerConfigurationException;
import io.gravitee.node.api.secrets.errors.SecretManagerException;
import io.gravitee.node.api.secrets.errors.SecretProviderNotFoundException;
import io.gravitee.node.api.secrets.model.SecretLocation;
import io.gravitee.node.api.secrets.model.SecretMap;
import io.gravitee.node.api.secrets.model.SecretMount;
import io.gravitee.node.plugin.cache.common.InMemoryCache;
import io.gravitee.node.secrets.plugins.SecretProviderPluginManager;
import io.gravitee.node.secrets.service.AbstractSecretProviderDispatcher;
import io.reactivex.rxjava3.core.Maybe;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper class
 * Dispatches secret resolution to the AWS secret provider plugin and caches the results
 *
 */
class AwsSecretResolverDispatcher extends AbstractSecretProviderDispatcher {

    private static final String PROVIDER_PLUGIN_ID = "aws";

    private final AwsAuthentication awsAuthentication;

    private final InMemoryCache<SecretLocation, SecretMap> cache;

    AwsSecretResolverDispatcher(
        SecretProviderPluginManager secretProviderPluginManager,
        AwsSecretResolverDispatcher.AwsAuthentication awsAuthentication
    ) {
        super(secretProviderPluginManager);
        this.awsAuthentication = awsAuthentication;
        this.cache =
            new InMemoryCache<>(
                // cache name
                this.getClass().getName(),
                // cache configuration
                new CacheConfiguration()
            );
        // Runs after awsAuthentication is assigned, so any configuration built during registration
        // can read it.
        createAndRegister(PROVIDER_PLUGIN_ID);
    }

    @Override
    public boolean isEnabled(String pluginId) {
        // The match ignores case, so "AWS" and "Aws" also count as enabled.
        return PROVIDER_PLUGIN_ID.equalsIgnoreCase(pluginId);
    }

    @Override
    public <T extends SecretManagerConfiguration> T readConfiguration(final String pluginId, final Class<?> configurationClass) {
        try {
            // The configuration class must declare a constructor taking a single Map. A missing
            // constructor or one that cannot be invoked ends up as a
            // SecretManagerConfigurationException.
            final Constructor<T> constructor = (Constructor<T>) configurationClass.getDeclaredConstructor(Map.class);
            return constructor.newInstance(getConfig());
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // Error on configuration class
            throw new SecretManagerConfigurationException(
                "Could not create configuration class for secret manager: %s".formatted(pluginId),
                e
            );
        }
    }

    @Override
    public Maybe<SecretMap> resolve(SecretMount secretMount, int ttlSec) throws SecretProviderNotFoundException, SecretManagerException {
        // On a hit the cached map is returned and ttlSec is ignored. An entry's lifetime is fixed
        // by the ttlSec of the call that stored it.
        final var secretMap = cache.get(secretMount.location());
        if (secretMap != null) {
            return Maybe.just(secretMap);
        } else {
            return super
                .resolve(secretMount)
                .doOnSuccess(secret -> cache.put(secretMount.location(), secret, ttlSec, TimeUnit.SECONDS));
        }
    }

    private Map<String, ? extends Serializable> getConfig() {
        // Static credentials are chosen only when accessKeyId is non-null; otherwise the default
        // provider chain is used. staticKeys itself must be non-null here.
        final boolean staticAuth = awsAuthentication.staticKeys().accessKeyId() != null;
        // Map.of rejects null values, so a null region throws. With static auth, a null
        // secretAccessKey also throws.
        return Map.of(
            "enabled",
            true,
            "region",
            awsAuthentication.region(),
            "auth.provider",
            staticAuth ? "static" : "chain",
            // auth config
            "auth.config.accessKeyId",
            staticAuth ? awsAuthentication.staticKeys().accessKeyId() : "",
            "auth.config.secretAccessKey",
            staticAuth ? awsAuthentication.staticKeys().secretAccessKey() : ""
        );
    }

    record AwsAuthentication(String region, AwsSecretResolverDispatcher.StaticKeys staticKeys) {}

    record StaticKeys(String accessKeyId, String secretAccessKey) {}
}
