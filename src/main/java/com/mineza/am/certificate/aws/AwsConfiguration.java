/*
 * Settings for an AWS-backed certificate: the secret name and region, optional static credentials,
 * and the algorithm and key uses it reports.
 */
package com.mineza.am.certificate.aws;

import io.gravitee.am.certificate.api.CertificateConfiguration;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class AwsConfiguration implements CertificateConfiguration {

    private String secretname;
    private String region;
    private String accesskeyid;
    private String secretaccesskey;
    private int cache;
    private String algorithm;
    private Set<String> use;
}
