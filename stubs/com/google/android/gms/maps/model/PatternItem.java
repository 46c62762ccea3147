// Stand-in for Google Play services maps: PatternItem, one element of a stroke pattern (the app applies no pattern, so it keeps nothing).
package com.google.android.gms.maps.model;

public class PatternItem {
}
