/*
 * Keeps one petal's position: the constructor and move both call restart, move shifts the petal by
 * the shared Config speed and tilt on every call, and getBitmap picks the image for the engine's
 * mode.
 */
package com.bradeno.livewallpaper.sakura;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * One falling petal. It starts above the top edge at a random x and starts again there once it
 * has left the screen.
 */
class Petal {
    private static final Random random = new Random();
    final Bitmap dayBitmap;
    final Bitmap nightBitmap;
    int x;
    int y;

    Petal(Bitmap day, Bitmap night) {
	dayBitmap = day;
	nightBitmap = night;
	restart();
    }

    private void restart() {
	// Random.nextInt throws when Config.screenWidth is zero, so the screen size has to be set
	// before any petal is built.
	x = random.nextInt(Config.screenWidth);
	// Minus the bitmap height puts the petal's bottom edge on the top of the screen, so it slides
	// into view.
	y = -dayBitmap.getHeight();
    }

    /**
     * Falls Config.dropSpeed pixels and drifts Config.tilt pixels sideways.
     */
    void move() {
	y += Config.dropSpeed;
	x += Config.tilt;
	// The left bound waits for the whole bitmap to pass: with a 20-pixel-wide petal, x = -20 stays
	// and x = -21 restarts.
	if (y > Config.screenHeight || x > Config.screenWidth || x < -dayBitmap.getWidth()) {
	    restart();
	}
    }

    /**
     * Mode 4 is the night scene.
     */
    Bitmap getBitmap(int mode) {
	return mode == 4 ? nightBitmap : dayBitmap;
    }

    int getX() {
	return x;
    }

    int getY() {
	return y;
    }
}
