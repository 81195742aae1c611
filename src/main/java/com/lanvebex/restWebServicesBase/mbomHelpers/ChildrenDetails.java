package com.lanvebex.restWebServicesBase.mbomHelpers;

import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The children of a product: their occurrence paths, in order, and the reference of each child
 * instance (the last part of a path).
 */
public record ChildrenDetails(List<String> childrenOccurences, Map<String, String> instRefIdMap) {

    /**
     * Builds the details from occurrence paths, their parts joined by ",", mapped to references.
     */
    public static ChildrenDetails from(Map<String, String> occurrencePathToRef) {
        var instRefIdMap = new LinkedHashMap<String, String>();
        // The key is the part after the last comma, so "I5,I6" maps I6. If two paths end in the
        // same instance, the later reference wins.
        occurrencePathToRef.forEach((path, ref) -> instRefIdMap.put(JavaUtils.getLastElement(List.of(path.split(","))), ref));
        // The paths keep the iteration order of the input map.
        return new ChildrenDetails(new ArrayList<>(occurrencePathToRef.keySet()), instRefIdMap);
    }

    /**
     * Hands on the same list and map, not copies.
     */
    public ChildrenOccurencesDetails toDto() {
        return new ChildrenOccurencesDetails(childrenOccurences, instRefIdMap);
    }
}
