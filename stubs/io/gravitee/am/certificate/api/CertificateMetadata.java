package io.gravitee.am.certificate.api;

/**
 * Stand-in for the host's description of a certificate, handed to the provider through its context.
 */
public class CertificateMetadata {
}
