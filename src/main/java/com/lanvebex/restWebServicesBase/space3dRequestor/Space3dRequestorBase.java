package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.json.bind.Jsonb;

import java.util.concurrent.ExecutorService;

/**
 * Holds what the host hands to a requestor. Of these, only the JSON-B service is used by this
 * module's steps.
 */
public class Space3dRequestorBase {

    private final IJsonbService jsonbService;

    /**
     * Only the JSON-B service is kept. The test passes null for the executor, the Jackson service,
     * the REST client and the registry.
     */
    public Space3dRequestorBase(ExecutorService executor, IJsonbService jsonbService, IJacksonService jacksonService, IRestfulClientService restClient, ServiceURLRegistry serviceURLRegistry) {
        this.jsonbService = jsonbService;
    }

    public Jsonb getJsonb() {
        // Asks the service on every call rather than keeping the engine.
        return jsonbService.getJsonb();
    }

    public IJsonbService getJsonbService() {
        return jsonbService;
    }
}
