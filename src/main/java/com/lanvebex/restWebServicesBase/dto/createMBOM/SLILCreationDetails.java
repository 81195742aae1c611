package com.lanvebex.restWebServicesBase.dto.createMBOM;

/**
 * The top MfgItem and the product that its scope and implement links must join.
 */
public record SLILCreationDetails(String mfgItemPID, String productPID) {
}
