package com.lanvebex.restWebServicesBase;

/**
 * The host's Jackson service. It is only handed on to Space3dRequestorBase.
 */
public interface IJacksonService {
}
