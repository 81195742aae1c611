package com.lanvebex.restWebServicesBase.monoids;

import java.util.Map;

/**
 * The results of processing the actions, per occurrence.
 */
public record ResultMapContainer(Map<String, Object> resultMap) {

    public static ResultMapContainer empty() {
        // Map.of is immutable, so putting into the map of empty() throws.
        return new ResultMapContainer(Map.of());
    }
}
