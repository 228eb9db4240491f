/*
 * Wires the Spring bean that reads certificate secrets. It takes the secret provider plugin
 * registered under the id aws and builds that plugin's own configuration object from the
 * certificate settings. It then wraps the created provider together with an in-memory cache in an
 * AwsSecretProvider. The configuration class is looked up by name because it belongs to the
 * plugin.
 */
package com.mineza.am.certificate.aws.provider;

import com.mineza.am.certificate.aws.AwsConfiguration;

import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.plugin.cache.common.InMemoryCache;
import io.gravitee.node.secrets.plugins.SecretProviderPluginManager;
import io.gravitee.secrets.api.core.SecretMap;
import io.gravitee.secrets.api.plugin.SecretManagerConfiguration;
import io.gravitee.secrets.api.plugin.SecretProvider;
import io.gravitee.secrets.api.plugin.SecretProviderFactory;

import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AwsCertificateProviderFactory {

    @Bean
    public AwsSecretProvider awsSecretProvider(SecretProviderPluginManager secretProviderPluginManager, AwsConfiguration configuration) {

        SecretProvider secretProvider = loadAwsSecretProvider(secretProviderPluginManager, configuration);
        // The cache maps a secret path to the whole fetched secret map, so all keys of one secret
        // share one entry.
        var cache = new InMemoryCache<String, SecretMap>(getClass().getName(), new CacheConfiguration());
        return new AwsSecretProvider(secretProvider, cache);
    }

    @SneakyThrows
    private SecretProvider loadAwsSecretProvider(SecretProviderPluginManager secretProviderPluginManager, AwsConfiguration configuration) {

        SecretProviderFactory awsSecretProviderFactory = secretProviderPluginManager.getFactoryById("aws");
        var secretProviderPlugin = secretProviderPluginManager.get("aws");

        //Load the configuration class named by the plugin through the factory's class loader
        String cfgName = secretProviderPlugin.configuration().getName();
        // Loading through the factory's class loader lets the class be found when it is visible
        // only to the plugin's loader.
        ClassLoader classLoader = awsSecretProviderFactory.getClass().getClassLoader();
        Class<?> awsCfgClass = classLoader.loadClass(cfgName);
        // The plugin configuration class must offer a constructor taking a Map; the checked
        // exceptions that reflection throws escape unchecked through SneakyThrows.
        var awsCfg = (SecretManagerConfiguration) awsCfgClass.getDeclaredConstructor(Map.class).newInstance(getConfig(configuration));

        return awsSecretProviderFactory.create(awsCfg);
    }

    private Map<String, Object> getConfig(AwsConfiguration awsConfiguration) {
        // Static credentials are used only when an access key id is set; otherwise the default
        // credential chain is used. The unused credential entries get empty strings because Map.of
        // rejects null values, so a null region, or a null secret key alongside a key id, throws
        // NullPointerException.
        boolean staticAuth = awsConfiguration.getAccesskeyid() != null;

        return Map.of(
                "enabled", true,
                "region", awsConfiguration.getRegion(),
                "auth.provider", staticAuth ? "static" : "chain",
                "auth.config.accessKeyId", staticAuth ? awsConfiguration.getAccesskeyid() : "",
                "auth.config.secretAccessKey", staticAuth ? awsConfiguration.getSecretaccesskey() : ""
        );
    }
}
