package io.gravitee.am.certificate.api;

/**
 * Stand-in for the host's marker type of a certificate plug-in's settings.
 */
public interface CertificateConfiguration {
}
