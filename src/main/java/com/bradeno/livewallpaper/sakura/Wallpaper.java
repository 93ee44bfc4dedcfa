/*
 * Android calls onCreate once, which stores the screen size in Config, decodes every scene,
 * sprite, overlay and petal image, and builds the petals. Each onCreateEngine call then hands this
 * same service to a new PetalWallpaperEngine, so every engine sees one set of bitmaps and one
 * petals list.
 */
package com.bradeno.livewallpaper.sakura;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The live wallpaper service that Android starts. It holds the bitmaps and the petals that its
 * engine draws.
 */
public class Wallpaper extends WallpaperService {
    Context context;
    Bitmap background;
    /**
     * The four scene bitmaps, keyed by their drawable resource id.
     */
    HashMap<Integer, Bitmap> backgroundBitmaps = new HashMap<Integer, Bitmap>();
    ArrayList<Petal> petals = new ArrayList<Petal>();
    Bitmap nightSprite;
    Bitmap daySprite;
    Bitmap sunriseSprite;
    Bitmap sunsetSprite;
    Bitmap overlay;
    Bitmap nightOverlay;
    int sunriseX;
    int sunriseY;
    int sunsetX;
    int sunsetY;

    @Override
    public void onCreate() {
	super.onCreate();
	context = this;
	// The engine's fields read the screen size, so it is set before any engine is made.
	DisplayMetrics metrics = getResources().getDisplayMetrics();
	Config.screenWidth = metrics.widthPixels;
	Config.screenHeight = metrics.heightPixels;
	Config.screenRect = new Rect(0, 0, Config.screenWidth, Config.screenHeight);
	int[] scenes = {R.drawable.bg_night, R.drawable.bg_sunrise, R.drawable.bg_day, R.drawable.bg_sunset};
	for (int id : scenes) {
	    backgroundBitmaps.put(id, decode(id));
	}
	// The day scene is the starting background.
	background = backgroundBitmaps.get(R.drawable.bg_day);
	nightSprite = decode(R.drawable.sprite_night);
	daySprite = decode(R.drawable.sprite_day);
	sunriseSprite = decode(R.drawable.sprite_sunrise);
	sunsetSprite = decode(R.drawable.sprite_sunset);
	overlay = decode(R.drawable.overlay);
	nightOverlay = decode(R.drawable.overlay_night);
	// All petals share these two bitmaps, so every petal has the same size.
	Bitmap petal = decode(R.drawable.petal);
	Bitmap nightPetal = decode(R.drawable.petal_night);
	// Eight petals, the most that the settings offer.
	for (int i = 0; i < 8; i++) {
	    petals.add(new Petal(petal, nightPetal));
	}
    }

    private Bitmap decode(int id) {
	// BitmapFactory returns null when a resource can't be decoded, and a null petal bitmap makes
	// the Petal constructor throw on getHeight.
	return BitmapFactory.decodeResource(getResources(), id);
    }

    @Override
    public Engine onCreateEngine() {
	return new PetalWallpaperEngine(this);
    }
}
