/*
 * The application object. getInstance gives the running instance to screens that have no
 * Context at hand; isLuminateEnabled tells them whether to hide their ad views.
 */
package com.tellavel.tools.mp3cutter;

import android.app.Application;

public class MyApp extends Application {
	private static MyApp instance;

	// Nothing in the app turns this on, so the ad views stay.
	private boolean luminateEnabled = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApp getInstance() {
		return instance;
	}

	public boolean isLuminateEnabled() {
		return luminateEnabled;
	}
}
