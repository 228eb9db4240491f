package io.gravitee.am.certificate.api;

import io.gravitee.am.common.plugin.ValidationResult;
import io.reactivex.rxjava3.core.Single;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the host's base class of certificate providers: loads the keystore that the provider
 * describes and serves the public key of its certificate.
 */
public abstract class AbstractCertificateProvider {

    @Autowired
    protected CertificateMetadata certificateMetadata;

    private KeyPair certificateKeys;

    /**
     * A loading failure leaves the provider without keys: the host learns of it from validate().
     */
    protected void createCertificateKeys(CertificateMetadata certificateMetadata) {
        try {
            final var keyStore = keyStore();
            keyStore.load(new ByteArrayInputStream((byte[]) getCertificateContent(certificateMetadata)), getStorepass().toCharArray());
            final var alias = getAlias();
            final var privateKey = (PrivateKey) keyStore.getKey(alias, getKeypass().toCharArray());
            certificateKeys = new KeyPair(keyStore.getCertificate(alias).getPublicKey(), privateKey);
        } catch (Exception e) {
            System.err.println("Unable to load the certificate keys: " + e);
        }
    }

    public Single<String> publicKey() {
        if (certificateKeys == null) {
            return Single.error(new IllegalStateException(invalidCertificateFileMessage()));
        }
        return Single.just(Base64.getEncoder().encodeToString(certificateKeys.getPublic().getEncoded()));
    }

    public abstract ValidationResult validate();

    protected abstract Object getCertificateContent(CertificateMetadata certificateMetadata);

    protected abstract String invalidCertificateFileMessage();

    protected abstract KeyStore keyStore() throws KeyStoreException;

    protected abstract String getStorepass();

    protected abstract String getAlias();

    protected abstract String getKeypass();

    protected abstract Set<String> getUse();

    protected abstract String getAlgorithm();
}
