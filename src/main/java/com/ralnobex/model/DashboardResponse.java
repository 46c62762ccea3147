/*
 * Bundles a dashboard with a cached flag; both are fixed by the constructor and can only be read
 * back afterwards.
 */
package com.ralnobex.model;

/**
 * A dashboard result as the fetch returns it: the dashboard (null when none came) and a flag that
 * the task hands to its listener as returnedCached.
 */
public class DashboardResponse {
    private Dashboard dashboard;
    private boolean cached;

    public DashboardResponse(Dashboard dashboard, boolean cached) {
        this.dashboard = dashboard;
        this.cached = cached;
    }

    public Dashboard getDashboard() {
        return dashboard;
    }

    public boolean isCached() {
        return cached;
    }
}
