package com.brisalix.imergency.network;

/**
 * Centralises the two backend base URLs.
 *
 * BASE_URL  — endpoints under  …/imergency-web/public/api/
 * USER_BASE_URL — endpoints under  …/imergency-web/public/user/
 */
public final class ApiConfig {
    private ApiConfig() {}

    /**
     * The backend's origin. The setting imergency.backend (a Java system property) points the app
     * at another server, e.g. http://127.0.0.1:8089; every backend URL in the app starts here.
     */
    public static final String ORIGIN =
            System.getProperty("imergency.backend", "https://backend.example");

    public static final String BASE_URL      =
            ORIGIN + "/imergency-web/public/api/";
    /**
     * Derived by swapping the /api/ segment, so both base URLs always share the same host and path
     * prefix.
     */
    public static final String USER_BASE_URL =
            BASE_URL.replace("/api/", "/user/");
}
