package com.lanvebex.restWebServicesBase.mbomHelpers;

import com.lanvebex.restWebServicesBase.ShortAttribute;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Picks one of several MfgItems that scope the same product by their maturity.
 */
public class AmbigResolverWithBaseLineState {

    /**
     * Returns the one MfgItem in the released, frozen or in-work state when every other one is
     * below in work, else empty.
     */
    public Optional<String> getItemPIDAfterResolvingAmbiguity(List<String> possibleScopes, BaseLineState baseLineState,
                                                              Map<String, Map<ShortAttribute, String>> refPIDsToRefAttributes) {
        // A STATE equal to none of these three names counts as below in work.
        var matureStates = List.of(baseLineState.released(), baseLineState.frozen(), baseLineState.inWork());
        var matureScopes = possibleScopes.stream()
                .filter(pid -> matureStates.contains(refPIDsToRefAttributes.get(pid).get(ShortAttribute.STATE)))
                .toList();
        // Zero mature scopes gives empty, and so do several. For example, one RELEASED plus one
        // FROZEN is still ambiguous.
        return matureScopes.size() == 1 ? Optional.of(matureScopes.get(0)) : Optional.empty();
    }
}
