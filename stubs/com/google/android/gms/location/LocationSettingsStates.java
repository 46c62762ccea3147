// Stand-in for Google Play services location: LocationSettingsStates, the provider states of a settings check (the app reads none of them).
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
