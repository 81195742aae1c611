package com.lanvebex.restWebServicesBase.monoids;

import java.util.Map;

/**
 * A map of values per key, such as the quantities to create per occurrence.
 */
public record MapMonoid<K, V>(Map<K, V> map) {

    public static <K, V> MapMonoid<K, V> empty() {
        // Map.of is immutable, so putting into the map of empty() throws.
        return new MapMonoid<>(Map.of());
    }
}
