package com.lanvebex.restWebServicesBase.mbomHelpers;

/**
 * The options of one MBOM creation.
 */
public record CreateMBOMPrefs(CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation,
                              String engConfigFilter) {
}
