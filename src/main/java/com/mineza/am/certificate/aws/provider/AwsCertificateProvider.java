/*
 * Builds a PKCS12 certificate from one AWS Secrets Manager secret whose keys hold the base64
 * keystore, its store password, key password and alias. After injection, afterPropertiesSet runs
 * the inherited key creation. The overridden hooks each read one key of the configured secret
 * through AwsSecretProvider, while algorithm and uses come straight from the configuration. Each
 * hook calls the secret provider separately, so its cache decides how often AWS is contacted.
 */
package com.mineza.am.certificate.aws.provider;

import com.mineza.am.certificate.aws.AwsConfiguration;

import io.gravitee.am.certificate.api.AbstractCertificateProvider;
import io.gravitee.am.certificate.api.CertificateMetadata;
import io.gravitee.am.common.plugin.ValidationResult;
import io.gravitee.secrets.api.core.Secret;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Base64;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;

@Import(AwsCertificateProviderFactory.class)
public class AwsCertificateProvider extends AbstractCertificateProvider implements InitializingBean {

    private static final String KEYSTORE_TYPE = "pkcs12";
    private static final String STORE_PASS_KEY = "storepass";
    private static final String KEY_PASS_KEY = "keypass";
    private static final String ALIAS_KEY = "alias";
    private static final String CERTIFICATE_KEY = "certificate";

    @Autowired
    private AwsConfiguration configuration;

    @Autowired
    private AwsSecretProvider secretProvider;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs only once Spring has injected configuration and secretProvider, since the hooks
        // below need both.
        createCertificateKeys(certificateMetadata());
    }

    @Override
    protected Object getCertificateContent(CertificateMetadata certificateMetadata) {
        // The certificate key holds the keystore as base64 text, so its bytes are decoded to the
        // raw PKCS12 content; invalid base64 makes the decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(getSecret(configuration.getSecretname(), CERTIFICATE_KEY).asBytes());
    }

    @Override
    protected String invalidCertificateFileMessage() {
        return "Certificate cannot be fetch from AWS secret manager";
    }

    @Override
    protected KeyStore keyStore() throws KeyStoreException {
        return KeyStore.getInstance(KEYSTORE_TYPE);
    }

    public CertificateMetadata certificateMetadata() {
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
        return this.secretProvider.resolve(secretName, key);
    }

    @Override
    public ValidationResult validate() {
        try {
            // Any exception while resolving the public key becomes the same invalid result, and
            // the exception itself is dropped.
            this.publicKey().blockingGet();
            return ValidationResult.SUCCEEDED;
        } catch (Exception e) {
            return ValidationResult.invalid("Couldn't retrieve public key");
        }
    }
}
