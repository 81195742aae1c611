/*
 * Creates web service contexts for on-premise servers. It reports support for on-premise but not
 * on-cloud, and builds each context by authenticating the servlet request and opening a session
 * through the inherited base.
 */
package com.lanvebex.createMBOMOnPremise;

import com.lanvebex.pprRestServices.DELPPRRestServiceBase;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.space3dRequestor.IWebServiceContextFactory;

import jakarta.servlet.http.HttpServletRequest;

public class WebServiceContextFactory4OnPremise extends DELPPRRestServiceBase
        implements IWebServiceContextFactory {

    @Override
    public boolean isForOnCloud() {
        return false;
    }

    @Override
    public boolean isForOnPremise() {
        return true;
    }

    @Override
    public WebServiceContextBase create(HttpServletRequest request, LogContext log) {
        return authenticateAndOpenSession(request, log, true);
    }
}
