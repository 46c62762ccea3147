/*
 * Builds the request interceptor for backend calls in two forms: one carrying a line name, and one
 * carrying mask, ttDetails, userId and maxCount. Each request gets a JSON Accept header, an
 * Authorization header when SecretsManager's first secret is non-empty, and only the query
 * parameters that are set.
 */
package com.ralnobex.api;

import android.text.TextUtils;

import com.ralnobex.utils.SecretsManager;

import retrofit.RequestInterceptor;

public class Interceptors {
    private final String line;
    private final String mask;
    private final long ttDetails;
    private final String userId;
    private final String maxCount;
    private RequestInterceptor interceptor = new RequestInterceptor() {
        @Override
        public void intercept(final RequestFacade requestFacade) {
            requestFacade.addHeader("Accept", "application/json");
            // Read on every request; a null or empty value omits the header rather than sending an
            // empty one.
            final String authorization = SecretsManager.getInstance().getFirstSecret();
            if (!TextUtils.isEmpty(authorization)) {
                requestFacade.addHeader("Authorization", authorization);
            }
            // client=mobile is sent only when no mask is set, which always holds for the line
            // constructor.
            if (Interceptors.this.mask == null) {
                requestFacade.addQueryParam("client", "mobile");
            }
            if (Interceptors.this.line != null) {
                requestFacade.addQueryParam("line", Interceptors.this.line);
            }
            if (Interceptors.this.mask != null) {
                requestFacade.addQueryParam("mask", Interceptors.this.mask);
            }
            // Long.MIN_VALUE marks an unset ttDetails
            if (Interceptors.this.ttDetails > Long.MIN_VALUE) {
                requestFacade.addQueryParam("ttDetails", String.valueOf(Interceptors.this.ttDetails));
            }
            if (Interceptors.this.userId != null) {
                requestFacade.addQueryParam("userId", Interceptors.this.userId);
            }
            if (Interceptors.this.maxCount != null) {
                requestFacade.addQueryParam("maxCount", Interceptors.this.maxCount);
            }
        }
    };

    /**
     * Line-only form: every other value is left unset, with ttDetails at the Long.MIN_VALUE marker
     * so it is never sent.
     */
    public Interceptors(final String line) {
        this.line = line;
        this.mask = null;
        this.ttDetails = Long.MIN_VALUE;
        this.userId = null;
        this.maxCount = null;
    }

    public RequestInterceptor getInterceptor() {
        return this.interceptor;
    }

    /**
     * Mask form: line stays null, and passing Long.MIN_VALUE as ttDetails omits that parameter.
     */
    public Interceptors(final String mask, final long ttDetails, final String userId, final String maxCount) {
        this.line = null;
        this.mask = mask;
        this.ttDetails = ttDetails;
        this.userId = userId;
        this.maxCount = maxCount;
    }
}
