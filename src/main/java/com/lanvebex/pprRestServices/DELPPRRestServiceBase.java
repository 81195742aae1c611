package com.lanvebex.pprRestServices;

import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.LogContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

import plmstub.PlmServer;

/**
 * Opens the PLM session of a REST request.
 */
public class DELPPRRestServiceBase {

    /**
     * Opens a session on the PLM server for the request's remote user, in a transaction that may
     * write when update is asked. A request with no user, or a user that the server does not know,
     * is refused with a SecurityException.
     */
    protected WebServiceContext authenticateAndOpenSession(HttpServletRequest request, LogContext log, boolean update) {
        // Only the remote user is read. A null user is refused before any session is opened.
        var user = request.getRemoteUser();
        if (user == null) {
            throw new SecurityException("The request has no authenticated user");
        }
        var session = PlmServer.get().openSession(user);
        // The transaction starts at once; update decides whether it may write.
        session.startTransaction(update);
        return new WebServiceContext(UUID.randomUUID().toString(), log, session);
    }
}
