/*
 * Collects error and warning messages in a Builder, in the order added, and freezes them into a
 * record of two unmodifiable lists.
 */
package com.lanvebex.restWebServicesBase.mbomHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors and warnings reported for an instantiation action.
 */
public record ReportInfo(List<String> errorMessages, List<String> warningMessages) {

    public static class Builder {

        private final List<String> errorMessages = new ArrayList<>();
        private final List<String> warningMessages = new ArrayList<>();

        public Builder addErrorMessage(String errorMessage) {
            errorMessages.add(errorMessage);
            return this;
        }

        public Builder addErrorMessage(List<String> messages) {
            errorMessages.addAll(messages);
            return this;
        }

        public Builder addWarningMessages(List<String> messages) {
            warningMessages.addAll(messages);
            return this;
        }

        /**
         * List.copyOf takes a snapshot, so messages added to the builder later do not reach a
         * built record; a null message makes this throw NullPointerException.
         */
        public ReportInfo build() {
            return new ReportInfo(List.copyOf(errorMessages), List.copyOf(warningMessages));
        }
    }
}
