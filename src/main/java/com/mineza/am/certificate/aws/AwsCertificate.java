/*
 * Plugs the AWS-backed certificate into the certificate plugin API by naming its configuration
 * class and its provider class, which the platform instantiates.
 */
package com.mineza.am.certificate.aws;

import com.mineza.am.certificate.aws.provider.AwsCertificateProvider;

import io.gravitee.am.certificate.api.Certificate;

public class AwsCertificate extends Certificate<AwsConfiguration, AwsCertificateProvider> {
    @Override
    public Class<AwsConfiguration> configuration() {
        return AwsConfiguration.class;
    }

    @Override
    public Class<AwsCertificateProvider> provider() {
        return AwsCertificateProvider.class;
    }
}
