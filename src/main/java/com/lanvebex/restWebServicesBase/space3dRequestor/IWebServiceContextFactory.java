package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Opens the context of a request. The host picks the factory made for its deployment.
 */
public interface IWebServiceContextFactory {

    boolean isForOnCloud();

    boolean isForOnPremise();

    /**
     * Opens the session of the request's user. The on-premise factory throws SecurityException
     * when the user is missing or unknown.
     */
    WebServiceContextBase create(HttpServletRequest request, LogContext log);
}
