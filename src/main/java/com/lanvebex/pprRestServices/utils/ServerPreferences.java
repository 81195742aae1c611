/*
 * Reads the server's DgtMfgPreferences.json document through the request's session and binds it to
 * DgtMfgPreferences with the caller's Jsonb.
 */
package com.lanvebex.pprRestServices.utils;

import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;

import jakarta.json.bind.Jsonb;

public final class ServerPreferences {

    public static final String DOCUMENT_NAME = "DgtMfgPreferences.json";

    private ServerPreferences() {
    }

    /**
     * Binds the server's preferences document; throws IllegalStateException when it has none.
     */
    public static DgtMfgPreferences getServerPreferences(WebServiceContext ctx, Jsonb jsonb) {
        // The document is fetched again on every call; a document that fails to bind throws
        // JsonbException.
        return jsonb.fromJson(ctx.getContext().document(DOCUMENT_NAME)
                .orElseThrow(() -> new IllegalStateException("The server has no " + DOCUMENT_NAME)), DgtMfgPreferences.class);
    }
}
