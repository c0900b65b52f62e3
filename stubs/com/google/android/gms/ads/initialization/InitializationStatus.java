/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
 * calls. No ad is ever requested or shown.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
