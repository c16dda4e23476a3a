package com.brisalix.imergency.network;

/**
 * Centralises the two backend base URLs.
 *
 * BASE_URL  — endpoints under  …/imergency-web/public/api/
 * USER_BASE_URL — endpoints under  …/imergency-web/public/user/
 */
public final class ApiConfig {
    private ApiConfig() {}

    public static final String BASE_URL      =
            "https://backend.example/imergency-web/public/api/";
    /**
     * Derived by swapping the /api/ segment, so both base URLs always share the same host and path
     * prefix.
     */
    public static final String USER_BASE_URL =
            BASE_URL.replace("/api/", "/user/");
}
