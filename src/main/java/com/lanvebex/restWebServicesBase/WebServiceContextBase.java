package com.lanvebex.restWebServicesBase;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of one request: its correlation id, its log and the values that the host and the
 * steps share under a key, such as "owner" and "cmRootsInfo".
 */
public class WebServiceContextBase {

    private final String correlationId;
    private final LogContext logContext;
    /**
     * A ConcurrentHashMap, so steps on other threads can share the values. It rejects null keys
     * and values, so ctxPut(key, null) throws NullPointerException.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public WebServiceContextBase(String correlationId, LogContext logContext) {
        this.correlationId = correlationId;
        this.logContext = logContext;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public LogContext getLogContext() {
        return logContext;
    }

    /**
     * Replaces any value already held under the key.
     */
    public void ctxPut(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Empty when no value is held under the key.
     */
    public Optional<Object> ctxGetSafe(String key) {
        return Optional.ofNullable(values.get(key));
    }

    /**
     * Throws NoSuchElementException when the context holds no value under the key.
     */
    public Object ctxGetOrThrow(String key) {
        return ctxGetSafe(key).orElseThrow(() -> new NoSuchElementException("No " + key + " in the request context"));
    }
}
