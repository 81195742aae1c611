/*
 * Adds a PLM session to the base request context; the correlation id and log context go to
 * WebServiceContextBase. The session is fixed at construction, and getContext returns it for every
 * read and write the utilities make. The baseline states are read from its lifecycle on each call.
 */
package com.lanvebex.pprRestServices.utils;

import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXmlPhantomCfg;

import plmstub.PlmSession;

/**
 * The context of a request with its PLM session.
 */
public class WebServiceContext extends WebServiceContextBase {

    private final PlmSession session;

    public WebServiceContext(String correlationId, LogContext logContext, PlmSession session) {
        super(correlationId, logContext);
        this.session = session;
    }

    public PlmSession getContext() {
        return session;
    }

    /**
     * The server's released, frozen and in-work state names; throws IllegalStateException when
     * the server has none.
     */
    public BaseLineState getBaseLineStateValues() {
        var lifecycle = session.lifecycle();
        // A session without a lifecycle fails here with a clear message, instead of with a
        // NullPointerException on the accessors below.
        if (lifecycle == null) {
            throw new IllegalStateException("The server has no lifecycle states");
        }
        return new BaseLineState(lifecycle.released(), lifecycle.frozen(), lifecycle.inWork());
    }

    public DeclarativeXmlPhantomCfg getDeclarativeXmlPhantomCfg() {
        return DeclarativeXmlPhantomCfg.getInstance(this, null);
    }
}
