package io.gravitee.secrets.api.plugin;

import io.gravitee.secrets.api.core.SecretMap;
import io.gravitee.secrets.api.core.SecretURL;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Stand-in for the host's secret provider: resolves the secret at a URL's path, or completes empty.
 */
public interface SecretProvider {

    Maybe<SecretMap> resolve(SecretURL secretURL);
}
