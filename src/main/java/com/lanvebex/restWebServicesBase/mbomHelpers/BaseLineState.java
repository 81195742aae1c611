package com.lanvebex.restWebServicesBase.mbomHelpers;

/**
 * The names of the lifecycle states that count as released, frozen and in work.
 */
public record BaseLineState(String released, String frozen, String inWork) {
}
