/*
 * The status saved with a progress row; IN_PROGRESS is the only one.
 */
package com.lanvebex.restWebServicesBase.dao;

public enum JobStatus {
    IN_PROGRESS
}
