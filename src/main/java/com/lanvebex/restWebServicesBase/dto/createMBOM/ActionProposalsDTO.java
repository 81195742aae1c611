package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.List;
import java.util.Map;

/**
 * The action proposals as plain data, per product occurrence.
 */
public record ActionProposalsDTO(Map<String, Proposal> proposals) {

    /**
     * One proposal. The fields that its action does not use are null; messages are the warnings
     * of a reuse or the messages of an ignore.
     */
    public record Proposal(String action, List<String> occurrence, String targetMfgItemPID,
                           String targetMfgItemVirtualID, boolean proposedByOOTB, String pidOfItemToBeReUsed,
                           String typeToBeCreated, String virtualIDOfTypeToBeCreated,
                           List<Map<String, String>> engMadeFrom, Map<String, String> deformedPartMap,
                           List<String> messages, List<String> terminalProductChildren,
                           Map<String, String> terminalProductRefAttrs, List<String> terminalPrdScopedMfgItemPIDs) {
    }
}
