package com.lanvebex.createMBOMOnPremise;

import com.lanvebex.pprRestServices.utils.MfgItemCreateOpenness;

/**
 * Holds an action proposal and its logging information.
 */
public record ActionProposalWithLog(MfgItemCreateOpenness.ActionProposal actionProposal, String logMessage) {

}
