package io.gravitee.am.host;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.am.certificate.api.AbstractCertificateProvider;
import io.gravitee.am.certificate.api.Certificate;
import io.gravitee.am.certificate.api.CertificateMetadata;
import io.gravitee.node.secrets.plugins.SecretProviderPluginManager;
import io.gravitee.node.secrets.plugins.SecretProviderPluginManager.SecretProviderPlugin;
import io.gravitee.secretprovider.aws.AwsSecretProviderFactory;
import io.gravitee.secretprovider.aws.AwsSecretProviderFactory.AwsSecretManagerConfiguration;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the host: loads the certificate plug-in from its descriptor and starts its provider.
 * Arguments: the certificate's settings (JSON) and the folder of the "aws" stand-in's secrets.
 */
public class CertificateHost {

    public static void main(String[] args) throws Exception {
        final var certificate = loadPlugin();
        final var configuration = new ObjectMapper().readValue(new File(args[0]), certificate.configuration());
        final var pluginManager = new SecretProviderPluginManager();
        pluginManager.register(new SecretProviderPlugin("aws", new AwsSecretProviderFactory(Path.of(args[1])), AwsSecretManagerConfiguration.class));

        final var provider = start(certificate, configuration, pluginManager);
        final var result = provider.validate();
        System.out.println(result.succeeded() ? "SUCCEEDED" : "INVALID: " + result.message());
        System.out.println(provider.publicKey().map(key -> "public key: " + key).onErrorReturn(e -> "no public key: " + e.getMessage()).blockingGet());
    }

    public static Certificate<?, ?> loadPlugin() throws Exception {
        final var descriptor = new Properties();
        try (var in = CertificateHost.class.getResourceAsStream("/plugin.properties")) {
            descriptor.load(in);
        }
        return (Certificate<?, ?>) Class.forName(descriptor.getProperty("class")).getDeclaredConstructor().newInstance();
    }

    public static AbstractCertificateProvider start(Certificate<?, ?> certificate, Object configuration, SecretProviderPluginManager pluginManager) {
        final var context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("configuration", configuration);
        context.getBeanFactory().registerSingleton("secretProviderPluginManager", pluginManager);
        context.getBeanFactory().registerSingleton("certificateMetadata", new CertificateMetadata());
        context.register(certificate.provider());
        context.refresh();
        return context.getBean(certificate.provider());
    }
}
