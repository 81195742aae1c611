package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.List;
import java.util.Map;

/**
 * The plain data of ChildrenDetails: the children's occurrence paths and the reference of each
 * child instance.
 */
public record ChildrenOccurencesDetails(List<String> childrenOccurences, Map<String, String> instRefIdMap) {
}
