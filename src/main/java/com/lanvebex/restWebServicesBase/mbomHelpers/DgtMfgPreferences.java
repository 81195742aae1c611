package com.lanvebex.restWebServicesBase.mbomHelpers;

/**
 * The server's manufacturing preferences: whether the engineering made-from links are taken into
 * account when MfgItems are created.
 */
public record DgtMfgPreferences(boolean useEngMadeFrom) {
}
