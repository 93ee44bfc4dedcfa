/*
 * Static fields that several classes read and write with no locking: Wallpaper.onCreate fills in
 * the screen size, Petal reads it together with dropSpeed and tilt, and TrialChecker builds its
 * request from trialServer.
 */
package com.bradeno.livewallpaper.sakura;

import android.graphics.Rect;

/**
 * Settings and screen size shared by the service, the engine and the petals.
 */
class Config {
    static int screenWidth;
    static int screenHeight;
    static Rect screenRect;
    static int backgroundType;
    static int backgroundMode;
    static boolean animating;
    // An ended trial stores NumFlowers "1", which the engine does not accept, so one petal is the
    // start value.
    static int numFlowers = 1;
    static int dropSpeed;
    static int tilt;
    static String trialCheckKey = "com.bradeno.livewallpaper.sakura";
    static String trialServer = "http://localhost:8048/";

    /**
     * The largest power of two that is not above ratio, at least 1.
     */
    static int calculateSampleSize(int ratio) {
	int sampleSize = 1;
	// Doubling stops before it would pass ratio. For 6 it goes 1, 2, 4 and returns 4; for 0 or a
	// negative ratio the loop never runs and 1 comes back.
	while (sampleSize * 2 <= ratio) {
	    sampleSize *= 2;
	}
	return sampleSize;
    }
}
