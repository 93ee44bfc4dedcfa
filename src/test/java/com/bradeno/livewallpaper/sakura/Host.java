/*
 * Each test makes a Host, which starts the service through Robolectric, takes one engine and its
 * JLSakuraPref preferences, sends trial checks to port 1 and marks the engine's surface as
 * drawable. Tests change settings with set, show the engine with show and advance time with frame.
 * They read each frame as the text description of the drawing calls recorded by Robolectric's
 * shadow canvas; drawn clears that record after reading, so frames don't mix.
 */
package com.bradeno.livewallpaper.sakura;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests: starts the service, takes its engine and lets its surface
 * accept drawing. Trial checks go to a port where nothing listens unless a test says otherwise.
 */
class Host {
    /**
     * Field initializers run before the constructor body, so the service and engine are built
     * before the trial address and the drawing flag change.
     */
    final Wallpaper wallpaper = Robolectric.setupService(Wallpaper.class);
    final PetalWallpaperEngine engine = (PetalWallpaperEngine) wallpaper.onCreateEngine();
    final SharedPreferences prefs = wallpaper.getSharedPreferences("JLSakuraPref", 0);

    Host() {
	// With nothing listening, openStream fails, TrialChecker swallows the IOException and only
	// message 1 arrives.
	Config.trialServer = "http://localhost:1/";
	ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
    }

    void set(String key, String value) {
	// commit, called on the main thread, notifies change listeners before it returns, so the
	// engine has the value before the next frame.
	prefs.edit().putString(key, value).commit();
    }

    /** Shows the wallpaper and returns what its first frame drew. */
    String show() {
	engine.onVisibilityChanged(true);
	return drawn();
    }

    /** Lets 20 ms pass and returns what was drawn meanwhile. */
    String frame() {
	// idleFor advances the paused main looper's clock and runs every message that falls due within
	// that time.
	shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
	return drawn();
    }

    private String drawn() {
	String description = shadowOf(engine.canvas).getDescription();
	// Clearing the record makes each call return only the calls drawn since the previous one.
	shadowOf(engine.canvas).resetCanvasHistory();
	return description;
    }

    /** Runs the main looper until done, for up to five seconds, while the trial check's thread works. */
    static void await(BooleanSupplier done) throws InterruptedException {
	// Each pass sleeps so the check's thread can post, then idle runs what it posted. If done
	// never turns true, the method returns quietly and the caller's next assertion fails.
	for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
	    Thread.sleep(20);
	    shadowOf(getMainLooper()).idle();
	}
    }

    static int count(String drawn, String drawable) {
	// Matching is by prefix: "petal" also counts petal_night, so callers append a space to count
	// one name alone. Two matches split the text into three pieces, which gives 2.
	return drawn.split("drawable/" + drawable).length - 1;
    }
}
