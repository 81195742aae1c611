/*
 * The kind of job a progress row records; MBOMCreate is the only one.
 */
package com.lanvebex.restWebServicesBase.dao;

public enum AsyncOperation {
    MBOMCreate
}
