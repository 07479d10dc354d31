/*
 * Holds one shared public constant string, a base URL.
 */
package com.garvomex.android;

public class Config {
    /**
     * As a compile-time constant, its value is copied into referencing classes, which must be
     * recompiled if it changes.
     */
    public static final String CLOUD_BASE_URL = "https://print-cloud.example";
}
