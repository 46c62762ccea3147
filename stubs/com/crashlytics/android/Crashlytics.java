// Stand-in for the Crashlytics kit (not served): a plain kit object that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
