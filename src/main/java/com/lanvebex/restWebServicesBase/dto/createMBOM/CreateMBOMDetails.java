package com.lanvebex.restWebServicesBase.dto.createMBOM;

/**
 * The details of a progress row: the roots' titles and the step reached.
 */
public record CreateMBOMDetails(String mfgItemTitle, String productTitle, String step) {
}
