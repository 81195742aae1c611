package com.lanvebex.restWebServicesBase.utils;

import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.MfgItemInstantiationInformationCM;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CreateMBOMBaseUtils {

    private CreateMBOMBaseUtils() {
    }

    /**
     * The "title revision" of each reference, in the order of the PIDs.
     */
    public static Map<String, String> getRefTitleWithRevision(List<String> refPIDs,
                                                              Map<String, Map<ShortAttribute, String>> refPIDsToRefAttributes) {
        var titles = new LinkedHashMap<String, String>();
        // For example, title Wheel and revision B give "Wheel B". A missing attribute reads
        // "null", and a PID without attributes throws NullPointerException. A repeated PID keeps
        // one entry, at its first position.
        refPIDs.forEach(pid -> titles.put(pid, refPIDsToRefAttributes.get(pid).get(ShortAttribute.TITLE) + " "
                + refPIDsToRefAttributes.get(pid).get(ShortAttribute.REVISION)));
        return titles;
    }

    /**
     * Whether the product is made from another one or is a deformed part.
     */
    public static boolean isMakeFromOrDeformedPart(List<Map<String, String>> listEngMadeFrom,
                                                   Map<String, String> deformedPartInfo) {
        // Null and empty both count as none, so either argument may be null.
        return (listEngMadeFrom != null && !listEngMadeFrom.isEmpty())
                || (deformedPartInfo != null && !deformedPartInfo.isEmpty());
    }

    public static Map<String, MfgItemInstantiationInformationDTO> instantiationActionsToDTO(
            Map<String, MfgItemInstantiationInformationCM> instantiationActions) {
        // Keeps the occurrence order of the input.
        var dtos = new LinkedHashMap<String, MfgItemInstantiationInformationDTO>();
        // Field by field, in the DTO's component order. A swap of two String arguments would still
        // compile. The lists and maps inside are shared, not copied.
        instantiationActions.forEach((occurrence, cm) -> dtos.put(occurrence, new MfgItemInstantiationInformationDTO(
                cm.action(), cm.type(), cm.targetMfgItem(), cm.targetMfgVirtualID(), cm.virtualID(), cm.createScope(),
                cm.createImplement(), cm.listEngMadeFrom(), cm.deformedPartMap(), cm.reuseReferenceID(),
                cm.bProposedByOOTB(), cm.reportInfo())));
        return dtos;
    }

    /**
     * Puts the parent's occurrence path in front of each child's path, when a prefix is given and
     * the scope mode is not ForAllChildren (then every level has its own scope and paths start at
     * it).
     */
    public static Map<String, String> prependOccPathPrefixIfRequired(String parentOccPath, Map<String, String> children,
                                                                     CreateMBOMEnums.ScopeCreation scopeCreation) {
        // Here the input map itself is returned, not a copy.
        if (parentOccPath == null || parentOccPath.isEmpty()
                || scopeCreation == CreateMBOMEnums.ScopeCreation.ForAllChildren) {
            return children;
        }
        var prefixed = new LinkedHashMap<String, String>();
        // For example, prefix "X" and path "I5,I6" give "X,I5,I6". The order is kept.
        children.forEach((path, ref) -> prefixed.put(parentOccPath + "," + path, ref));
        return prefixed;
    }
}
