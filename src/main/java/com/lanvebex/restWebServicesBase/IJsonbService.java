package com.lanvebex.restWebServicesBase;

import jakarta.json.bind.Jsonb;

/**
 * Hands out the host's JSON-B engine.
 */
public interface IJsonbService {

    /**
     * The engine that Space3dRequestorBase.getJsonb passes on to the steps.
     */
    Jsonb getJsonb();
}
