package com.lanvebex.restWebServicesBase;

/**
 * The host's REST client. It is only handed on to Space3dRequestorBase.
 */
public interface IRestfulClientService {
}
