package io.gravitee.am.certificate.api;

/**
 * Stand-in for the host's certificate plug-in type: names the plug-in's settings class and its
 * provider class.
 */
public abstract class Certificate<C extends CertificateConfiguration, P extends AbstractCertificateProvider> {

    public abstract Class<C> configuration();

    public abstract Class<P> provider();
}
