package com.lanvebex.restWebServicesBase.mbomHelpers;

/**
 * The root MfgItem and the root product of an MBOM creation.
 */
public record CreateMBOMRootsInfo(Root mfgItem, Root product) {

    /**
     * An id and its title, such as M0 and "Bike MBOM" in the test.
     */
    public record Root(String id, String title) {
    }
}
