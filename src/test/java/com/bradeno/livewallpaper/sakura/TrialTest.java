/*
 * Tests the two ways the trial ends: 48 hours after the stored start time, or when the trial
 * server answers 1. An ended trial shows as a frame with the day background and one petal, plus
 * notification 2 pointing at the store page. Once NotificationSent is stored, showing the
 * wallpaper again posts no further notice.
 */
package com.bradeno.livewallpaper.sakura;

import static com.bradeno.livewallpaper.sakura.Host.await;
import static com.bradeno.livewallpaper.sakura.Host.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    /**
     * Preference key of the trial's start time in milliseconds; the test waits for it to appear
     * and later moves it back.
     */
    static final String START = "com.bradeno.livewallpaper.datetime1";
    final Host host = new Host();
    final NotificationManager notes = (NotificationManager) host.wallpaper.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * An ended trial draws one day background and a single petal, day or night, and posts notice
     * 2, whose intent opens the store page.
     */
    private void assertEnded() {
	String drawn = host.frame();
	assertEquals(1, count(drawn, "bg_day "));
	assertEquals(1, count(drawn, "petal"));
	Notification note = shadowOf(notes).getNotification(2);
	WallpaperSettingsTest.assertStorePage(shadowOf(note.contentIntent).getSavedIntent());
    }

    @Test
    public void trialEndsOnceFortyEightHoursHavePassed() throws Exception {
	// The night scene comes first, so the day background that assertEnded counts can only come
	// from the trial ending.
	host.set("BackgroundAuto", "4");
	host.show();
	await(() -> host.prefs.contains(START));
	assertEquals(4, count(host.frame(), "petal"));
	assertEquals(0, shadowOf(notes).size());

	// Hiding first lets the next show run a new check. The start is set back exactly 48 hours, the
	// boundary the test name gives.
	host.engine.onVisibilityChanged(false);
	host.prefs.edit().putLong(START, System.currentTimeMillis() - 48 * 60 * 60 * 1000L).commit();
	host.show();
	await(() -> host.prefs.getBoolean("NotificationSent", false));
	assertEnded();

	// With the notice cleared and NotificationSent stored, one more show followed by a frame after
	// 200 ms must post nothing.
	notes.cancelAll();
	host.engine.onVisibilityChanged(false);
	host.show();
	Thread.sleep(200);
	host.frame();
	assertEquals(0, shadowOf(notes).size());
    }

    @Test
    public void trialServerAnswerOfOneEndsTheTrialAtOnce() throws Exception {
	// One-element arrays let the handler lambda change values that the test reads.
	String[] answer = {"0"};
	String[] asked = {null};
	// Port 0 lets the system pick a free port, which is read back below.
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
	server.createContext("/", exchange -> {
	    byte[] body = (answer[0] + "\n").getBytes("UTF-8");
	    exchange.sendResponseHeaders(200, body.length);
	    exchange.getResponseBody().write(body);
	    exchange.close();
	    // The query is stored only after the answer is closed, so by the time await sees it, the
	    // answer has gone out; the sleep then gives message 2 time to arrive.
	    asked[0] = exchange.getRequestURI().getQuery();
	});
	server.start();
	try {
	    Config.trialServer = "http://localhost:" + server.getAddress().getPort() + "/";
	    host.show();
	    await(() -> asked[0] != null);
	    assertTrue(asked[0].contains(Config.trialCheckKey));
	    Thread.sleep(200);
	    host.frame();
	    // An answer of 0 leaves the trial running.
	    assertFalse(host.prefs.getBoolean("NotificationSent", false));

	    answer[0] = "1";
	    host.engine.onVisibilityChanged(false);
	    host.show();
	    await(() -> host.prefs.getBoolean("NotificationSent", false));
	    assertEnded();
	} finally {
	    // stop(0) closes the server at once, even when an assertion failed.
	    server.stop(0);
	}
    }
}
