package io.gravitee.node.api.cache;

/**
 * Stand-in for the host's cache settings; the in-memory stand-in takes none of them.
 */
public class CacheConfiguration {
}
