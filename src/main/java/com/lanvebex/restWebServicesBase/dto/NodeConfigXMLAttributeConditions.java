package com.lanvebex.restWebServicesBase.dto;

import java.util.Map;

/**
 * The attribute conditions read from the phantom configuration XML: attribute name to the value
 * that makes a node a phantom.
 */
public record NodeConfigXMLAttributeConditions(Map<String, String> conditions) {

    /**
     * A node is a phantom when any of its attributes holds the value of a condition.
     */
    public boolean isPhantom(Map<String, String> nodeAttributes) {
        // Empty conditions make no node a phantom. A node attribute that is absent never matches,
        // because equals(null) is false.
        return conditions.entrySet().stream()
                .anyMatch(condition -> condition.getValue().equals(nodeAttributes.get(condition.getKey())));
    }
}
