/*
 * Tests drawing through Host frames: what one frame holds and when frames stop, which scene each
 * BackgroundAuto value and each hour picks, the static pictures, loading a photo from a content
 * URI, which settings apply right away, and how orientation readings move petals. Each check
 * counts resource names in the shadow canvas description.
 */
package com.bradeno.livewallpaper.sakura;

import static com.bradeno.livewallpaper.sakura.Host.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    final Host host = new Host();

    @Test
    public void drawsFramesWhileVisibleAndStopsWhenHiddenOrDestroyed() {
	String first = host.show();
	// The first frame starts with a scene background, then draws one sprite, one overlay and the
	// four petals of the starting count.
	assertTrue(first, first.startsWith("Bitmap for resource:com.bradeno.livewallpaper.sakura:drawable/bg_"));
	assertEquals(1, count(first, "sprite_"));
	assertEquals(1, count(first, "overlay"));
	assertEquals(4, count(first, "petal"));
	// The same number of lines means the next frame made as many drawing calls.
	assertEquals(first.split("\n").length, host.frame().split("\n").length);
	host.engine.onVisibilityChanged(false);
	assertEquals("", host.frame());
	// After onDestroy, a DropSpeed change no longer reaches Config, so the engine's preference
	// listener is gone.
	int speed = Config.dropSpeed;
	host.engine.onDestroy();
	host.set("DropSpeed", "3");
	assertEquals(speed, Config.dropSpeed);
    }

    @Test
    public void sceneFollowsBackgroundAutoOrTheHour() {
	// Indexed by mode; 0 has no fixed scene because it follows the hour.
	String[] scenes = {null, "sunrise", "day", "sunset", "night"};
	host.show();
	for (int mode = 1; mode <= 4; mode++) {
	    host.set("BackgroundAuto", "" + mode);
	    String drawn = host.frame();
	    assertEquals(1, count(drawn, "bg_" + scenes[mode] + " "));
	    assertEquals(1, count(drawn, "sprite_" + scenes[mode] + " "));
	    assertEquals(1, count(drawn, mode == 4 ? "overlay_night " : "overlay "));
	    // The trailing space keeps "petal " from matching petal_night.
	    assertEquals(4, count(drawn, mode == 4 ? "petal_night " : "petal "));
	}
	// Expected mode from the local hour: hour 3 or 20 gives 4 (night), 6 gives 1 (sunrise), 12
	// gives 2 (day) and 18 gives 3 (sunset).
	int hour = new Date().getHours();
	int mode = hour < 5 || hour >= 19 ? 4 : hour < 8 ? 1 : hour < 17 ? 2 : 3;
	host.set("BackgroundAuto", "0");
	assertEquals(1, count(host.frame(), "bg_" + scenes[mode] + " "));
    }

    @Test
    public void staticPictureLoadsAtHalfSizeWithOverlayOnlyForNine() {
	// Pictures for BackgroundStatic 9 to 12, in that order.
	String[] pictures = {"bg_sakura_white", "bg_sakura_3", "bg_sakura_4", "bg_sakura_5"};
	host.set("BackgroundType", "1");
	host.show();
	for (int mode = 9; mode <= 12; mode++) {
	    host.set("BackgroundStatic", "" + mode);
	    String drawn = host.frame();
	    assertEquals(1, count(drawn, pictures[mode - 9] + " "));
	    // A width of 64 is the half size that the test name refers to.
	    assertEquals(64, host.wallpaper.background.getWidth());
	    assertEquals(0, count(drawn, "sprite_"));
	    // Only picture 9 gets the overlay, and static pictures never draw a sprite.
	    assertEquals(mode == 9 ? 1 : 0, count(drawn, "overlay"));
	}
    }

    @Test
    public void ownPhotoIsScaledDownByAPowerOfTwoOrKeepsTheBackground() throws Exception {
	ByteArrayOutputStream photo = new ByteArrayOutputStream();
	// Three screen widths wide. If the ratio passed to Config.calculateSampleSize is 3, it returns
	// 2, since 4 would pass 3, so 3 × screenWidth / 2 is expected.
	ImageIO.write(new BufferedImage(3 * Config.screenWidth, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
	Uri uri = Uri.parse("content://media/photo");
	// Counts streams opened minus streams closed; 0 after loading shows that every stream opened
	// was closed.
	int[] open = {0};
	shadowOf(host.wallpaper.getContentResolver()).registerInputStreamSupplier(uri, () -> {
	    open[0]++;
	    return new ByteArrayInputStream(photo.toByteArray()) {
		@Override
		public void close() {
		    open[0]--;
		}
	    };
	});
	host.set("BackgroundType", "2");
	host.set("image_custom", uri.toString());
	// Setting image_custom loads the photo before set returns, because commit on the main thread
	// runs the listeners.
	assertEquals(3 * Config.screenWidth / 2, host.wallpaper.background.getWidth());
	assertEquals(0, open[0]);
	Bitmap kept = host.wallpaper.background;
	// An unreadable path shows a toast and keeps the last background.
	host.set("image_custom", "file:///no/such/photo.png");
	assertEquals("Couldn't load photo, try another image", ShadowToast.getTextOfLatestToast());
	assertSame(kept, host.wallpaper.background);
	// An own photo draws no overlay.
	assertEquals(0, count(host.show(), "overlay"));
    }

    @Test
    public void petalCountAndSpeedFollowTheListsOnly() {
	host.set("NumFlowers", "6");
	host.set("DropSpeed", "3");
	host.show();
	// These values are written after show: the next frame still draws 6 petals, and the petal is
	// expected to fall 8 pixels.
	host.set("NumFlowers", "5");
	host.set("DropSpeed", "7");
	Petal petal = host.wallpaper.petals.get(0);
	int y = petal.getY();
	assertEquals(6, count(host.frame(), "petal"));
	assertEquals(y + 8, petal.getY());
    }

    @Test
    public void rollDriftsThePetalsAndLowPitchStopsThem() {
	host.show();
	Petal petal = host.wallpaper.petals.get(0);
	host.engine.onSensorChanged(orientation(0, 40));
	// Mid-screen, so a 3-pixel drift can't push the petal past the right edge, where move would
	// restart it.
	int x = petal.x = Config.screenWidth / 2;
	host.frame();
	assertEquals(x + 3, petal.getX());
	// A pitch of -20 with the same roll is expected to stop the sideways drift.
	host.engine.onSensorChanged(orientation(-20, 40));
	host.frame();
	assertEquals(x + 3, petal.getX());
    }

    private static SensorEvent orientation(float pitch, float roll) {
	// SensorEvent has no public constructor, so the one taking the number of values is called by
	// reflection. Values 1 and 2 hold pitch and roll, the order that orientation readings use.
	SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class, ClassParameter.from(int.class, 3));
	event.values[1] = pitch;
	event.values[2] = roll;
	return event;
    }
}
