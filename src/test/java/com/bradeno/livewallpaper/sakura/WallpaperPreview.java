/*
 * Unlike Host, it calls onCreate and onSurfaceCreated on the engine before showing it, and it
 * sleeps real time between frames. It asserts nothing, so it fails only if a call throws.
 */
package com.bradeno.livewallpaper.sakura;

import static java.lang.Thread.sleep;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.SurfaceHolder;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric plays the Android host. It starts the wallpaper service, shows its engine
 * for a few frames, prints what each frame drew and the notices posted, then opens the settings
 * screen and prints its preferences. Run with: mvn -q test -Dtest=WallpaperPreview
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {

    @Test
    public void preview() throws InterruptedException {
	Wallpaper wallpaper = Robolectric.setupService(Wallpaper.class);
	PetalWallpaperEngine engine = (PetalWallpaperEngine) wallpaper.onCreateEngine();
	// Android lets the surface accept drawing once it attaches one.
	ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
	SurfaceHolder holder = engine.getSurfaceHolder();
	// Same order as Android uses: engine created, then surface created, then shown.
	engine.onCreate(holder);
	engine.onSurfaceCreated(holder);
	engine.onVisibilityChanged(true);
	print(engine, 1);
	for (int frame = 2; frame <= 4; frame++) {
	    // The real sleep gives the trial check's thread time to run, while idleFor moves the
	    // paused main looper's clock by 20 ms and runs whatever is due.
	    sleep(20);
	    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	    print(engine, frame);
	}
	engine.onVisibilityChanged(false);
	NotificationManager notes = (NotificationManager) wallpaper.getSystemService(Context.NOTIFICATION_SERVICE);
	// Only notices posted by messages the main looper has already run appear here; a message still
	// queued is not counted.
	System.out.println("Notices: " + shadowOf(notes).size());
	for (Notification note : shadowOf(notes).getAllNotifications()) {
	    System.out.println("  " + shadowOf(note).getContentTitle() + " - " + shadowOf(note).getContentText());
	}
	// setup runs create, start and resume, so onCreate has built the preference screen.
	PreferenceActivity settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
	PreferenceScreen screen = settings.getPreferenceScreen();
	System.out.println("Settings:");
	// Lists only the screen's direct entries; entries inside a category or sub-screen are not
	// printed.
	for (int i = 0; i < screen.getPreferenceCount(); i++) {
	    System.out.println("  " + screen.getPreference(i).getTitle());
	}
    }

    private static void print(PetalWallpaperEngine engine, int frame) {
	Canvas canvas = engine.canvas;
	System.out.println("Frame " + frame + ":\n" + shadowOf(canvas).getDescription());
	// Reset so that each frame prints only its own drawing calls.
	shadowOf(canvas).resetCanvasHistory();
    }
}
