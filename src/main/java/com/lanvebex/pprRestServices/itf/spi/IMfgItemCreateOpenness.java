package com.lanvebex.pprRestServices.itf.spi;

import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

import java.util.Map;

/**
 * What a customer implementation provides, found with java.util.ServiceLoader: it may change the
 * proposed action of each child occurrence of a product before the actions are computed.
 */
public interface IMfgItemCreateOpenness {

    /**
     * Returns the proposals to apply, per occurrence, given those proposed so far.
     */
    Map<String, IActionProposal> computeActionProposals(String prdRefPID, String mfgRefPID, String topRootMfgItemPID,
                                                        Map<String, IActionProposal> proposals,
                                                        ChildrenOccurencesDetails childrenOccurencesDetails,
                                                        CreateMBOMEnums.ScopeCreation scopeCreation, String engConfigFilter);

    /**
     * A proposal returned to the host must be a MfgItemCreateOpenness.ActionProposal, because the
     * DTO conversion casts to it.
     */
    interface IActionProposal {

        /**
         * Names are read back with Action.valueOf from DTOs, so renaming a constant breaks that
         * conversion.
         */
        enum Action {
            CREATE, REUSE, IGNORE
        }

        Action getAction();

        /**
         * The MfgItem under which the action is done.
         */
        String getTargetMfgItemPID();
    }
}
