package com.lanvebex.restWebServicesBase.dao;

import java.util.Optional;

/**
 * Stores the progress rows of a job. The host hands it in.
 */
public interface IMFNProcessPersistenceDAO<T> {

    /**
     * Saves one row and returns its id, or empty when it could not be saved.
     */
    Optional<T> save(String correlationId, AsyncOperation operation, String owner, String mfgItemId,
                     String details, JobStatus status, String errorMessage);
}
