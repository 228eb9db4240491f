package io.gravitee.secretprovider.aws;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.secrets.api.core.SecretMap;
import io.gravitee.secrets.api.plugin.SecretManagerConfiguration;
import io.gravitee.secrets.api.plugin.SecretProvider;
import io.gravitee.secrets.api.plugin.SecretProviderFactory;
import io.reactivex.rxjava3.core.Maybe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in for the "aws" secret-provider plug-in and for AWS Secrets Manager behind it, with no
 * network: a secret is a JSON object of string entries in FOLDER/REGION/SECRET-NAME.json.
 */
public class AwsSecretProviderFactory implements SecretProviderFactory<AwsSecretProviderFactory.AwsSecretManagerConfiguration> {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, String>> ENTRIES = new TypeReference<>() {};

    private final Path folder;

    public AwsSecretProviderFactory(Path folder) {
        this.folder = folder;
    }

    @Override
    public SecretProvider create(AwsSecretManagerConfiguration configuration) {
        final var region = (String) configuration.properties().get("region");
        return secretURL -> Maybe.fromCallable(() -> {
            System.err.printf("aws: reading secret %s in region %s (auth %s)%n", secretURL.path(), region, configuration.properties().get("auth.provider"));
            final var file = folder.resolve(region).resolve(secretURL.path() + ".json");
            return Files.exists(file) ? new SecretMap(MAPPER.readValue(file.toFile(), ENTRIES)) : null;
        });
    }

    /**
     * The plug-in's configuration, built from a flat map of dotted keys.
     */
    public record AwsSecretManagerConfiguration(Map<String, Object> properties) implements SecretManagerConfiguration {
    }
}
