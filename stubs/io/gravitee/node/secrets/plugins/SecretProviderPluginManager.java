package io.gravitee.node.secrets.plugins;

import io.gravitee.secrets.api.plugin.SecretManagerConfiguration;
import io.gravitee.secrets.api.plugin.SecretProviderFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's registry of secret-provider plug-ins, by id.
 */
public class SecretProviderPluginManager {

    private final Map<String, SecretProviderPlugin> plugins = new ConcurrentHashMap<>();

    public void register(SecretProviderPlugin plugin) {
        plugins.put(plugin.id(), plugin);
    }

    public SecretProviderPlugin get(String id) {
        return plugins.get(id);
    }

    public SecretProviderFactory<?> getFactoryById(String id) {
        return get(id).factory();
    }

    public record SecretProviderPlugin(String id, SecretProviderFactory<?> factory, Class<? extends SecretManagerConfiguration> configuration) {
    }
}
