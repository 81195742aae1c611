/*
 * Two static helpers used when building default proposals and instantiation actions. One copies
 * each reference's leaf flag onto every instance that points at that reference. The other decides
 * whether a scope is wanted for a proposed creation type.
 */
package com.lanvebex.createMBOMOnPremise;

import com.lanvebex.pprRestServices.utils.CommonUtils;
import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CreateMBOMComputationHelpers {

  public static Map<String, Boolean> getInstPIDsToIsLeaf(
      Map<String, String> instRefIdMap,
      Map<String, Boolean> refIDsToIsLeaf) {

    // Several instances can share one reference, so the map is inverted into lists: {i1:r1, i2:r1,
    // i3:r2} gives {r1:[i1,i2], r2:[i3]}.
    var prdRefIdToPrdInstPIDs = instRefIdMap.entrySet().stream()
        // it is posible for multiple occurrences with the same refID, we need to create
        // a map that can keep all of the instPIDs for this refID
        .collect(Collectors.groupingBy(Map.Entry::getValue,
            Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList::new))));

    var instPIDsToIsLeaf = new HashMap<String, Boolean>();
    // Each key of refIDsToIsLeaf must occur as a value of instRefIdMap. Instances whose reference
    // has no leaf flag get no entry in the result.
    refIDsToIsLeaf.forEach((final String prdRefID,
        final Boolean isLeaf) -> prdRefIdToPrdInstPIDs.get(prdRefID)
            .forEach(prdInstPID -> {
              instPIDsToIsLeaf.put(prdInstPID, isLeaf);
            }));
    return instPIDsToIsLeaf;
  }

  public static boolean shouldCreateScope(WebServiceContext ctx, CreateMBOMEnums.ScopeCreation scopeCreation,
      String proposedCreationTypeName, boolean isLeaf) {
    boolean shouldCreateScope = false;

    // A process transform type never gets a scope, whatever scopeCreation says. Under
    // ForLeafChildren, a process provide type gets a scope even when it is not a leaf.
    if (CommonUtils.isProcessTransformType(ctx, proposedCreationTypeName)) {
      shouldCreateScope = false;
    } else {
      switch (scopeCreation) {
        case ForAllChildren:
          shouldCreateScope = true;
          break;
        case ForLeafChildren:
          shouldCreateScope = isLeaf
              || CommonUtils.isProcessProvideType(ctx, proposedCreationTypeName);
          break;
        case None:
          shouldCreateScope = false;
          break;
      }
    }
    return shouldCreateScope;
  }

}
