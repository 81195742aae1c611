package com.lanvebex.restWebServicesBase.mbomHelpers;

public final class CreateMBOMEnums {

    private CreateMBOMEnums() {
    }

    public enum CreateMode {
        Make
    }

    /**
     * Which children get a scope link to their product.
     */
    public enum ScopeCreation {
        /**
         * prependOccPathPrefixIfRequired leaves paths unprefixed only under ForAllChildren. Under
         * ForLeafChildren and None it adds the parent prefix.
         */
        ForAllChildren, ForLeafChildren, None
    }

    /**
     * Whether the MfgItem that a child goes under can take it: only an existing MfgItem in work can.
     */
    public enum ParentWorkUnderStatus {
        isValid, isNotFound, isNotInWork
    }

    public enum MfgItemInstantionAction {
        Create, Reuse, Ignore
    }
}
