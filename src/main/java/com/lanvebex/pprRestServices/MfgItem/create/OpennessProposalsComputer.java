/*
 * Lets implementations of IMfgItemCreateOpenness rewrite the default action proposals for a
 * product's child occurrences, chained one after another.
 */
package com.lanvebex.pprRestServices.MfgItem.create;

import com.lanvebex.pprRestServices.itf.spi.IMfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

import java.util.Map;
import java.util.ServiceLoader;

public class OpennessProposalsComputer {

    /**
     * Hands the default proposals to the openness implementations found, each taking the
     * proposals of the one before; with none found, the defaults stand.
     */
    public Map<String, IMfgItemCreateOpenness.IActionProposal> computeProposalsWithOpenness(
            WebServiceContext ctx, String prdRefPID, String mfgRefPID,
            Map<String, IMfgItemCreateOpenness.IActionProposal> defaultProposals,
            ChildrenOccurencesDetails childrenOccurencesDetails, NodeConfigXMLAttributeConditions phantomAttributesFromXML,
            CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation,
            String topRootMfgItemPID, String engConfigFilter) {
        var proposals = defaultProposals;
        // A new ServiceLoader is created on each call and instantiates the implementations lazily,
        // in the order it finds them.
        for (var openness : ServiceLoader.load(IMfgItemCreateOpenness.class)) {
            // Each implementation receives the map returned by the previous one, null included.
            // The context, phantom conditions and create mode are never passed on.
            proposals = openness.computeActionProposals(prdRefPID, mfgRefPID, topRootMfgItemPID, proposals,
                    childrenOccurencesDetails, scopeCreation, engConfigFilter);
        }
        // When no implementation is found, this is the very defaultProposals map the caller passed
        // in.
        return proposals;
    }
}
