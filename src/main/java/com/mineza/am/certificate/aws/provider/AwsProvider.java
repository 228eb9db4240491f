/*
 * Supplies a certificate provider whose PKCS#12 keystore and passwords come from one AWS secret.
 * On Spring initialisation it builds a secret resolver dispatcher from the configured region and
 * static access keys, stores it, and then calls createCertificateKeys with the inherited metadata.
 * Each overridden secret getter resolves the configured secret name and reads one field from it.
 * The certificate field is base64-decoded into bytes, and the other fields are read as strings.
 * Use and algorithm come straight from the configuration.
 */
package com.mineza.am.certificate.aws.provider;

import com.mineza.am.certificate.aws.AwsConfiguration;

import io.gravitee.am.certificate.api.AbstractCertificateProvider;
import io.gravitee.am.certificate.api.CertificateMetadata;
import io.gravitee.node.api.secrets.model.Secret;
import io.gravitee.node.api.secrets.model.SecretLocation;
import io.gravitee.node.api.secrets.model.SecretMount;
import io.gravitee.node.secrets.plugins.SecretProviderPluginManager;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class AwsProvider extends AbstractCertificateProvider implements InitializingBean {

    private static final String KEYSTORE_TYPE = "pkcs12";

    private static final String AWS_PROVIDER = "aws";

    private static final String SECRET_NAME_KEY = "name";

    private static final String STORE_PASS_KEY = "storepass";

    private static final String KEY_PASS_KEY = "keypass";

    private static final String ALIAS_KEY = "alias";

    private static final String CERTIFICATE_KEY = "certificate";

    @Autowired
    private AwsConfiguration configuration;

    @Autowired
    private SecretProviderPluginManager secretProviderPluginManager;

    private AwsSecretResolverDispatcher secretProvider;

    @Override
    public void afterPropertiesSet() throws Exception {
        afterPropertiesSet(
            new AwsSecretResolverDispatcher(
                secretProviderPluginManager,
                new AwsSecretResolverDispatcher.AwsAuthentication(
                    configuration.getRegion(),
                    new AwsSecretResolverDispatcher.StaticKeys(configuration.getAccesskeyid(), configuration.getSecretaccesskey())
                )
            )
        );
    }

    /**
     * Package-private overload that accepts a ready dispatcher. The field is assigned before
     * createCertificateKeys so that any getSecret call made during key creation finds a resolver
     * rather than null.
     */
    void afterPropertiesSet(AwsSecretResolverDispatcher awsSecretResolverDispatcher) throws Exception {
        this.secretProvider = awsSecretResolverDispatcher;
        createCertificateKeys(certificateMetadata());
    }

    @Override
    protected Object getCertificateContent(CertificateMetadata certificateMetadata) {
        // The stored certificate field holds base64 text, which is decoded here into the raw
        // PKCS#12 bytes.
        return Base64.getDecoder().decode(getSecret(configuration.getSecretname(), CERTIFICATE_KEY).asBytes());
    }

    @Override
    protected String invalidCertificateFileMessage() {
        return "Certificate cannot be fetch from AWS secret manager";
    }

    @Override
    protected KeyStore keyStore() throws KeyStoreException {
        // The type must match the decoded content from getCertificateContent, which is PKCS#12.
        return KeyStore.getInstance(KEYSTORE_TYPE);
    }

    public CertificateMetadata certificateMetadata() {
        // Exposes the inherited metadata field, the same value afterPropertiesSet passes to
        // createCertificateKeys.
        return this.certificateMetadata;
    }

    @Override
    protected String getStorepass() {
        return getSecret(configuration.getSecretname(), STORE_PASS_KEY).asString();
    }

    @Override
    protected String getAlias() {
        return getSecret(configuration.getSecretname(), ALIAS_KEY).asString();
    }

    @Override
    protected String getKeypass() {
        return getSecret(configuration.getSecretname(), KEY_PASS_KEY).asString();
    }

    @Override
    protected Set<String> getUse() {
        return configuration.getUse();
    }

    @Override
    protected String getAlgorithm() {
        return configuration.getAlgorithm();
    }

    private Secret getSecret(String secretName, String key) {
        // The location identifies the secret only by its name under the "name" key. The field to
        // read is chosen later through the second mount.
        final SecretLocation location = new SecretLocation(Map.of(SECRET_NAME_KEY, secretName));

        // The whole secret is resolved on each call, and the cache setting is passed along with
        // it. If the requested key is absent, orElseThrow throws NoSuchElementException, and
        // blockingGet rethrows that failure to the caller.
        return secretProvider
            .resolve(
                new SecretMount(AWS_PROVIDER, location, null, null),
                configuration.getCache()
            )
            .map(
                secretMap ->
                    secretMap.getSecret(new SecretMount(AWS_PROVIDER, location, key, null)).orElseThrow()
            )
            .subscribeOn(Schedulers.io())
            .blockingGet();
    }
}
