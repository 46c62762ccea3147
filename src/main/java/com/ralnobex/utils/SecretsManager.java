/*
 * Lazily fetches three strings from a_2.a with indexes 0, 1 and 2 through one shared instance.
 * Each string is cached in a field on first request, so later calls return the same string without
 * calling a_2.a again.
 */
package com.ralnobex.utils;

import c.a.a.a_2;

public class SecretsManager {
    private static SecretsManager instance;
    private String firstSecret;
    private String secondSecret;
    private String thirdSecret;

    private SecretsManager() {
    }

    public static SecretsManager getInstance() {
        if (instance == null) {
            instance = new SecretsManager();
        }

        return instance;
    }

    public String getSecondSecret() {
        if (firstSecret == null) {
            // The field names are crossed with the getters: this getter caches index 1 in
            // firstSecret, and getFirstSecret caches index 0 in secondSecret.
            firstSecret = a_2.a(1);
        }

        return firstSecret;
    }

    public String getFirstSecret() {
        if (secondSecret == null) {
            secondSecret = a_2.a(0);
        }

        return secondSecret;
    }

    public String getThirdSecret() {
        if (thirdSecret == null) {
            thirdSecret = a_2.a(2);
        }

        return thirdSecret;
    }

}
