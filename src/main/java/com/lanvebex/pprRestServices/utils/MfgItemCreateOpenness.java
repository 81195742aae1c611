/*
 * Holds the three concrete proposals, reuse, ignore and create, over an abstract base that keeps
 * the action, occurrence path, target MfgItem and the OOTB flag. Each subclass fixes its Action in
 * its constructor, so getAction always matches the class. The terminal-product fields are public
 * and stay null until their add...Info setters run after construction, as CreateMBOMUtil's DTO
 * conversion does. The reuse and ignore proposals gather messages in mutable lists.
 */
package com.lanvebex.pprRestServices.utils;

import com.lanvebex.pprRestServices.itf.spi.IMfgItemCreateOpenness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The proposals of what to do for a product occurrence: create an MfgItem, reuse one, or ignore
 * the occurrence.
 */
public final class MfgItemCreateOpenness {

    /**
     * Never instantiated; it only holds the nested proposal classes.
     */
    private MfgItemCreateOpenness() {
    }

    /**
     * A proposal for an occurrence, to be done under the target MfgItem, with what was learned of
     * the product on the way.
     */
    public abstract static class ActionProposal implements IMfgItemCreateOpenness.IActionProposal {

        private final Action action;
        /**
         * The caller's list is stored without a copy, so later changes to it show through.
         */
        public final List<String> occurrence;
        private final String targetMfgItemPID;
        private final String targetMfgItemVirtualID;
        /**
         * IgnoreActionProposal always sets this to true.
         */
        private final boolean proposedByOOTB;
        /**
         * The three terminal-product fields start as null; each setter below replaces its field's
         * reference and does not merge into it.
         */
        public List<String> terminalProductChildren;
        public Map<String, String> terminalProductRefAttrs;
        public List<String> terminalPrdScopedMfgItemPIDs;

        protected ActionProposal(Action action, List<String> occurrence, String targetMfgItemPID,
                                 String targetMfgItemVirtualID, boolean proposedByOOTB) {
            this.action = action;
            this.occurrence = occurrence;
            this.targetMfgItemPID = targetMfgItemPID;
            this.targetMfgItemVirtualID = targetMfgItemVirtualID;
            this.proposedByOOTB = proposedByOOTB;
        }

        @Override
        public Action getAction() {
            return action;
        }

        @Override
        public String getTargetMfgItemPID() {
            return targetMfgItemPID;
        }

        public String getTargetMfgItemVirtualID() {
            return targetMfgItemVirtualID;
        }

        public boolean getProposedByOOTB() {
            return proposedByOOTB;
        }

        /**
         * Accepts null and stores the given list without copying it.
         */
        public void addTerminalProductChildrenInfo(List<String> productChildren) {
            this.terminalProductChildren = productChildren;
        }

        public void addTerminalProductRefAttrsInfo(Map<String, String> productRefAttrs) {
            this.terminalProductRefAttrs = productRefAttrs;
        }

        public void addTerminalPrdScopedMfgItemPIDsInfo(List<String> scopedMfgItemPIDs) {
            this.terminalPrdScopedMfgItemPIDs = scopedMfgItemPIDs;
        }
    }

    public static class ReUseActionProposal extends ActionProposal {

        private final String pidOfItemToBeReUsed;
        /**
         * Starts empty and only grows through addWarningMsgs; getWarningMsgs returns this same
         * list, so callers can change it.
         */
        private final List<String> warningMsgs = new ArrayList<>();

        public ReUseActionProposal(List<String> occurrence, String targetMfgItemPID, String targetMfgItemVirtualID,
                                   String pidOfItemToBeReUsed, boolean proposedByOOTB) {
            super(Action.REUSE, occurrence, targetMfgItemPID, targetMfgItemVirtualID, proposedByOOTB);
            this.pidOfItemToBeReUsed = pidOfItemToBeReUsed;
        }

        public String getPIDOfItemToBeReUsed() {
            return pidOfItemToBeReUsed;
        }

        public void addWarningMsgs(String[] messages) {
            // Appends in order and keeps duplicates; List.of throws NullPointerException for a
            // null array or a null element.
            warningMsgs.addAll(List.of(messages));
        }

        public List<String> getWarningMsgs() {
            return warningMsgs;
        }
    }

    public static class IgnoreActionProposal extends ActionProposal {

        /**
         * Public and mutable; addIgnoreMessage appends, and ArrayList also accepts null.
         */
        public final List<String> ignoreMessages = new ArrayList<>();

        public IgnoreActionProposal(List<String> occurrence, String targetMfgItemPID, String targetMfgItemVirtualID) {
            super(Action.IGNORE, occurrence, targetMfgItemPID, targetMfgItemVirtualID, true);
        }

        public void addIgnoreMessage(String message) {
            ignoreMessages.add(message);
        }
    }

    /**
     * The type, virtual ID, made-from list and deformed-part map are stored as given, with no
     * checks and no copies.
     */
    public static class CreateActionProposal extends ActionProposal {

        private final String typeToBeCreated;
        private final String virtualIDOfTypeToBeCreated;
        private final List<Map<String, String>> engMadeFromProposal;
        private final Map<String, String> deformedPartMap;

        public CreateActionProposal(List<String> occurrence, String targetMfgItemPID, String targetMfgItemVirtualID,
                                    String typeToBeCreated, String virtualIDOfTypeToBeCreated,
                                    List<Map<String, String>> engMadeFromProposal, Map<String, String> deformedPartMap,
                                    boolean proposedByOOTB) {
            super(Action.CREATE, occurrence, targetMfgItemPID, targetMfgItemVirtualID, proposedByOOTB);
            this.typeToBeCreated = typeToBeCreated;
            this.virtualIDOfTypeToBeCreated = virtualIDOfTypeToBeCreated;
            this.engMadeFromProposal = engMadeFromProposal;
            this.deformedPartMap = deformedPartMap;
        }

        public String getTypeToBeCreated() {
            return typeToBeCreated;
        }

        public String getVirtualIDOfTypeToBeCreated() {
            return virtualIDOfTypeToBeCreated;
        }

        public List<Map<String, String>> getEngMadeFromProposal() {
            return engMadeFromProposal;
        }

        public Map<String, String> getDeformedPartMap() {
            return deformedPartMap;
        }
    }
}
