/*
 * Tests the AWS certificate plug-in end to end against secrets kept as local JSON files. A
 * one-time setup makes a PKCS12 keystore with keytool and writes it, base64-encoded, as secrets in
 * a folder per region. start() builds the plug-in's settings and registers an "aws"
 * secret-provider factory that keeps the configuration it receives and counts each read.
 * CertificateHost then starts the provider in a Spring context. The tests check the served public
 * key, the invalid result for a missing secret or a wrong store password, and the properties
 * handed to the aws provider.
 */
package com.mineza.am.certificate.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.am.certificate.api.AbstractCertificateProvider;
import io.gravitee.am.common.plugin.ValidationResult;
import io.gravitee.am.host.CertificateHost;
import io.gravitee.node.secrets.plugins.SecretProviderPluginManager;
import io.gravitee.node.secrets.plugins.SecretProviderPluginManager.SecretProviderPlugin;
import io.gravitee.secretprovider.aws.AwsSecretProviderFactory;
import io.gravitee.secretprovider.aws.AwsSecretProviderFactory.AwsSecretManagerConfiguration;
import io.gravitee.secrets.api.plugin.SecretProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;

class AwsCertificateTest {

    private static final String REGION = "eu-west-1";
    /**
     * Each failure case must return exactly this result; ValidationResult is a record, so
     * assertEquals compares both the success flag and the message.
     */
    private static final ValidationResult INVALID = ValidationResult.invalid("Couldn't retrieve public key");

    @TempDir
    static Path folder;

    /**
     * Holds the base64 of the generated certificate's encoded public key, which
     * provider.publicKey() must return unchanged.
     */
    private static String publicKey;

    /**
     * JUnit creates a new test instance for each test by default, so this count starts at zero in
     * every test.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Overwritten by each start(), so it holds the configuration of the most recent start only.
     */
    private AwsSecretManagerConfiguration awsConfiguration;

    @BeforeAll
    static void makeSecrets() throws Exception {
        final var keyStoreFile = folder.resolve("signing.p12");
        // keytool is taken from the running JDK's java.home, so the test does not depend on the
        // PATH.
        final var keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // waitFor() blocks until the keystore file is written, but the exit code is not checked,
        // so a keytool failure only shows when the file is loaded. For PKCS12, keytool uses the
        // store password as the key password, which is why both secrets use "storesecret" as
        // keypass.
        new ProcessBuilder(keytool, "-genkeypair", "-keystore", keyStoreFile.toString(), "-storetype", "PKCS12", "-storepass", "storesecret",
                "-alias", "am", "-keyalg", "RSA", "-dname", "CN=am").inheritIO().start().waitFor();
        final var keyStore = KeyStore.getInstance("pkcs12");
        try (var in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, "storesecret".toCharArray());
        }
        publicKey = Base64.getEncoder().encodeToString(keyStore.getCertificate("am").getPublicKey().getEncoded());

        final var certificate = Base64.getEncoder().encodeToString(Files.readAllBytes(keyStoreFile));
        Files.createDirectories(folder.resolve(REGION));
        // Both secrets hold the same keystore; "wrong-storepass" differs only in its storepass, so
        // loading fails for that secret alone. For example, the first is written to
        // folder/eu-west-1/signing.json.
        for (final var secret : Map.of("signing", "storesecret", "wrong-storepass", "wrong").entrySet()) {
            new ObjectMapper().writeValue(folder.resolve(REGION).resolve(secret.getKey() + ".json").toFile(),
                    Map.of("certificate", certificate, "storepass", secret.getValue(), "keypass", "storesecret", "alias", "am"));
        }
    }

    /**
     * Starts the plug-in as the host does, with the "aws" stand-in counting its reads and keeping its configuration.
     */
    private AbstractCertificateProvider start(String secretname, String region, String accesskeyid) throws Exception {
        final var configuration = new AwsConfiguration();
        configuration.setSecretname(secretname);
        configuration.setRegion(region);
        configuration.setAccesskeyid(accesskeyid);
        // The secret key is set only together with an access key id, so passing null leaves both
        // unset.
        configuration.setSecretaccesskey(accesskeyid == null ? null : "secretkey");
        final var standIn = new AwsSecretProviderFactory(folder);
        final var pluginManager = new SecretProviderPluginManager();
        // The returned provider adds doOnSubscribe to each resolve, so every subscription
        // increments reads, and a re-subscription counts as another read.
        pluginManager.register(new SecretProviderPlugin("aws", (AwsSecretManagerConfiguration awsCfg) -> {
            awsConfiguration = awsCfg;
            final var secretProvider = standIn.create(awsCfg);
            return (SecretProvider) secretUrl -> secretProvider.resolve(secretUrl).doOnSubscribe(subscription -> reads.incrementAndGet());
        }, AwsSecretManagerConfiguration.class));
        // loadPlugin() finds the plug-in class through the "class" entry of /plugin.properties on
        // the classpath.
        return CertificateHost.start(CertificateHost.loadPlugin(), configuration, pluginManager);
    }

    @Test
    void servesThePublicKeyOfTheSecretsKeystoreAfterOneRead() throws Exception {
        final var provider = start("signing", REGION, null);

        assertEquals(ValidationResult.SUCCEEDED, provider.validate());
        assertEquals(publicKey, provider.publicKey().blockingGet());
        // Exactly one read shows that validate() and publicKey() both work from a single fetch of
        // the secret.
        assertEquals(1, reads.get());
    }

    @Test
    void isInvalidWhenTheSecretIsMissingInTheRegionOrAnEntryIsWrong() throws Exception {
        // No us-east-1 folder exists, so the secret resolves empty. In the second case the secret
        // exists, but the keystore fails to load with the store password "wrong".
        assertEquals(INVALID, start("signing", "us-east-1", null).validate());
        assertEquals(INVALID, start("wrong-storepass", REGION, null).validate());
    }

    @Test
    void handsTheRegionAndCredentialsToTheAwsPlugin() throws Exception {
        start("signing", REGION, "AKID");
        // With an access key id, the plug-in asks for static authentication with the given
        // credentials.
        assertEquals(Map.of("enabled", true, "region", REGION, "auth.provider", "static",
                "auth.config.accessKeyId", "AKID", "auth.config.secretAccessKey", "secretkey"), awsConfiguration.properties());

        start("signing", REGION, null);
        // Without credentials, authentication falls back to "chain", and both credential keys are
        // still present as empty strings.
        assertEquals(Map.of("enabled", true, "region", REGION, "auth.provider", "chain",
                "auth.config.accessKeyId", "", "auth.config.secretAccessKey", ""), awsConfiguration.properties());

        // With a null region, creating the provider bean fails, and context.refresh() reports this
        // as a BeanCreationException.
        assertThrows(BeanCreationException.class, () -> start("signing", null, null));
    }
}
