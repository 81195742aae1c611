/*
 * Describes, as an immutable record, what to do for one product occurrence, and builds it through
 * a chained Builder that fixes the action first. Each setter stores one value and returns the same
 * builder; build copies the current values into a new record, so one builder can yield several
 * records. Fields never set stay null, or false for the flags.
 * CreateMBOMBaseUtils.instantiationActionsToDTO copies every component, in order, into the DTO the
 * host receives.
 */
package com.lanvebex.restWebServicesBase.mbomHelpers;

import java.util.List;
import java.util.Map;

/**
 * What is to be done for one product occurrence: create an MfgItem (its type, scope and implement
 * links, made-from and deformed part), reuse an existing one, or ignore the occurrence.
 */
public record MfgItemInstantiationInformationCM(CreateMBOMEnums.MfgItemInstantionAction action, String type,
                                                String targetMfgItem, String targetMfgVirtualID, String virtualID,
                                                boolean createScope, boolean createImplement,
                                                List<Map<String, String>> listEngMadeFrom,
                                                Map<String, String> deformedPartMap, String reuseReferenceID,
                                                boolean bProposedByOOTB, ReportInfo reportInfo) {

    /**
     * Entry point of the builder; the action cannot be changed afterwards.
     */
    public static Builder of(CreateMBOMEnums.MfgItemInstantionAction action) {
        return new Builder(action);
    }

    /**
     * Holds plain mutable fields with no synchronization, one per record component.
     */
    public static class Builder {

        private final CreateMBOMEnums.MfgItemInstantionAction action;
        private String type;
        private String targetMfgItem;
        private String targetMfgVirtualID;
        private String virtualID;
        private boolean createScope;
        private boolean createImplement;
        /**
         * The list and the map are kept as given, not copied, so a caller's later changes to them
         * show in every record built from them.
         */
        private List<Map<String, String>> listEngMadeFrom;
        private Map<String, String> deformedPartMap;
        private String reuseReferenceID;
        private boolean bProposedByOOTB;
        /**
         * Left null unless set, so a record built without it has no ReportInfo to read messages
         * from.
         */
        private ReportInfo reportInfo;

        private Builder(CreateMBOMEnums.MfgItemInstantionAction action) {
            this.action = action;
        }

        /**
         * Every setter overwrites any earlier value, so the last call wins.
         */
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder targetMfgItem(String targetMfgItem) {
            this.targetMfgItem = targetMfgItem;
            return this;
        }

        public Builder targetMfgVirtualID(String targetMfgVirtualID) {
            this.targetMfgVirtualID = targetMfgVirtualID;
            return this;
        }

        public Builder virtualID(String virtualID) {
            this.virtualID = virtualID;
            return this;
        }

        public Builder createScope(boolean createScope) {
            this.createScope = createScope;
            return this;
        }

        public Builder createImplement(boolean createImplement) {
            this.createImplement = createImplement;
            return this;
        }

        public Builder listEngMadeFrom(List<Map<String, String>> listEngMadeFrom) {
            this.listEngMadeFrom = listEngMadeFrom;
            return this;
        }

        public Builder deformedPartMap(Map<String, String> deformedPartMap) {
            this.deformedPartMap = deformedPartMap;
            return this;
        }

        public Builder reuseReferenceID(String reuseReferenceID) {
            this.reuseReferenceID = reuseReferenceID;
            return this;
        }

        public Builder bProposedByOOTB(boolean bProposedByOOTB) {
            this.bProposedByOOTB = bProposedByOOTB;
            return this;
        }

        public Builder reportInfo(ReportInfo reportInfo) {
            this.reportInfo = reportInfo;
            return this;
        }

        /**
         * Passes the values in the record's component order; a component added to the record must
         * be added here too, or this constructor call no longer compiles.
         */
        public MfgItemInstantiationInformationCM build() {
            return new MfgItemInstantiationInformationCM(action, type, targetMfgItem, targetMfgVirtualID, virtualID,
                    createScope, createImplement, listEngMadeFrom, deformedPartMap, reuseReferenceID, bProposedByOOTB,
                    reportInfo);
        }
    }
}
