package com.lanvebex.restWebServicesBase;

/**
 * The essential attributes of a reference.
 */
public enum ShortAttribute {
    /**
     * The keys of the attribute maps that the resolver and the title helper read.
     */
    TITLE, REVISION, STATE
}
