/*
 * Wraps the list of pharmacies given at construction and returns that same list to every reader.
 */
package com.ralnobex.model;

import java.util.List;

public class PharmacyObject {
    private List<Pharmacy> pharmacies;

    public PharmacyObject(List<Pharmacy> pharmacies) {
        this.pharmacies = pharmacies;
    }

    public List<Pharmacy> getPharmacies() {
        return pharmacies;
    }
}
