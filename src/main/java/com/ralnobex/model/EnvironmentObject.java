/*
 * Wraps a list of Environment entries. The constructor stores the list reference as passed, so it
 * may be null, and later changes to that list show through getEnvironments.
 */
package com.ralnobex.model;

import java.util.List;

public class EnvironmentObject {
    private List<Environment> environments = null;

    public List<Environment> getEnvironments() {
        return environments;
    }

    public EnvironmentObject(List<Environment> environments) {
        this.environments = environments;
    }
}
