/*
 * Bundles into one immutable object everything the openness computation of the proposals takes:
 * the product and MfgItem references, the top root, the children, the phantom conditions, the
 * creation options and the default proposals. The constructor only copies each argument into its
 * public final field, with no checks, so nulls pass straight through to the computation.
 */
package com.lanvebex.restWebServicesBase.dto.createMBOM;

import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

/**
 * What the openness computation of the proposals takes, with the default proposals.
 */
public class ActionsOpennessComputeInput {

    public final String prdRefPID;
    public final String mfgRefPID;
    public final String topRootMfgItemPID;
    /**
     * Plain-data form of ChildrenDetails, as its toDto makes it.
     */
    public final ChildrenOccurencesDetails childrenOccurencesDetails;
    public final NodeConfigXMLAttributeConditions phantomAttributesFromXML;
    /**
     * These three repeat the fields of CreateMBOMPrefs, one by one.
     */
    public final CreateMBOMEnums.CreateMode createMode;
    public final CreateMBOMEnums.ScopeCreation scopeCreation;
    public final String engConfigFilter;
    /**
     * Proposals keyed by product occurrence, as ActionProposalsDTO holds them.
     */
    public final ActionProposalsDTO defaultProposals;

    public ActionsOpennessComputeInput(String prdRefPID, String mfgRefPID, String topRootMfgItemPID,
                                       ChildrenOccurencesDetails childrenOccurencesDetails,
                                       NodeConfigXMLAttributeConditions phantomAttributesFromXML,
                                       CreateMBOMEnums.CreateMode createMode,
                                       CreateMBOMEnums.ScopeCreation scopeCreation, String engConfigFilter,
                                       ActionProposalsDTO defaultProposals) {
        this.prdRefPID = prdRefPID;
        this.mfgRefPID = mfgRefPID;
        this.topRootMfgItemPID = topRootMfgItemPID;
        this.childrenOccurencesDetails = childrenOccurencesDetails;
        this.phantomAttributesFromXML = phantomAttributesFromXML;
        this.createMode = createMode;
        this.scopeCreation = scopeCreation;
        this.engConfigFilter = engConfigFilter;
        this.defaultProposals = defaultProposals;
    }
}
