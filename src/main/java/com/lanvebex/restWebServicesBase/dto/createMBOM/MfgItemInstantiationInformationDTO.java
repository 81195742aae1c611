package com.lanvebex.restWebServicesBase.dto.createMBOM;

import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.ReportInfo;

import java.util.List;
import java.util.Map;

/**
 * The plain data of an instantiation action, as the host receives it.
 */
public record MfgItemInstantiationInformationDTO(CreateMBOMEnums.MfgItemInstantionAction action, String type,
                                                 String targetMfgItem, String targetMfgVirtualID, String virtualID,
                                                 boolean createScope, boolean createImplement,
                                                 List<Map<String, String>> listEngMadeFrom,
                                                 Map<String, String> deformedPartMap, String reuseReferenceID,
                                                 boolean bProposedByOOTB, ReportInfo reportInfo) {
}
