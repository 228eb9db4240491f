/*
 * Resolves one key of a named secret, first from an in-memory cache of whole secret maps keyed by
 * path and otherwise from the AWS secret provider. It blocks the caller until a value, or null
 * when nothing is found, is obtained.
 */
package com.mineza.am.certificate.aws.provider;

import com.google.common.collect.LinkedListMultimap;

import io.gravitee.node.plugin.cache.common.InMemoryCache;
import io.gravitee.secrets.api.core.Secret;
import io.gravitee.secrets.api.core.SecretMap;
import io.gravitee.secrets.api.core.SecretURL;
import io.gravitee.secrets.api.plugin.SecretProvider;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

class AwsSecretProvider {

    private final SecretProvider awsSecretProvider;
    private final InMemoryCache<String, SecretMap> cache;

    AwsSecretProvider(SecretProvider awsSecretProvider, InMemoryCache<String, SecretMap> cache) {
        this.awsSecretProvider = awsSecretProvider;
        this.cache = cache;
    }

    public Secret resolve(String secretName, String key) {

        // The secret name becomes the URL path, which is also the cache key; the key selects one
        // entry of the map.
        SecretURL secretUrl = new SecretURL(null, secretName, key, LinkedListMultimap.create(), false);

        // A cached map that lacks the requested key also yields empty, which triggers a fresh
        // fetch that replaces the cached map.
        return cached(secretUrl)
                .switchIfEmpty(fetch(secretUrl))
                .blockingGet();
    }

    private Maybe<Secret> cached(SecretURL secretUrl) {
        // fromSupplier turns a null cache lookup into an empty Maybe, which counts as a miss.
        return Maybe.fromSupplier(() -> cache.get(secretUrl.path())).mapOptional(secretMap -> secretMap.getSecret(secretUrl));
    }

    private Maybe<Secret> fetch(SecretURL secretUrl) {
        // The whole map is cached before the key is extracted, so later lookups of other keys in
        // the same secret skip AWS; the fetch is subscribed on the io scheduler.
        return awsSecretProvider.resolve(secretUrl)
                .doOnSuccess(secretMap -> cache.put(secretUrl.path(), secretMap))
                .mapOptional(secretMap -> secretMap.getSecret(secretUrl))
                .subscribeOn(Schedulers.io());
    }

}
