/*
 * Commits a request's PLM session, or starts a transaction only when none is active, so an active
 * one is never restarted.
 */
package com.lanvebex.pprRestServices.utils;

public final class AuthenticateUtilLWC {

    private AuthenticateUtilLWC() {
    }

    public static void commitContext(WebServiceContext ctx) {
        ctx.getContext().commit();
    }

    public static void startTransactionIfInactive(WebServiceContext ctx, boolean update) {
        if (!ctx.getContext().isTransactionActive()) {
            ctx.getContext().startTransaction(update);
        }
    }
}
