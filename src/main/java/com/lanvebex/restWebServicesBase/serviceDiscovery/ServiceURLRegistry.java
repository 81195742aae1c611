package com.lanvebex.restWebServicesBase.serviceDiscovery;

/**
 * The host's registry of service URLs. It is only handed on to Space3dRequestorBase.
 */
public interface ServiceURLRegistry {
}
