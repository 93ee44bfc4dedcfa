/*
 * Runs the animated wallpaper. Each frame draws a background bitmap, a moving sprite chosen by the
 * current mode, an overlay, and up to Config.numFlowers petals, then reschedules itself every 20
 * ms while visible. Preference changes turn speed, petal count and background choice into static
 * Config fields that drawFrame reads, and the constructor applies them once at the start.
 * Orientation sensor readings set Config.tilt. Becoming visible starts a trial check whose
 * TrialHandler can call expireTrial; hiding, losing the surface or destruction all go through
 * stopDrawing.
 */
package com.bradeno.livewallpaper.sakura;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

class PetalWallpaperEngine extends WallpaperService.Engine implements
	SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    private final Handler handler = new Handler();
    /**
     * Always the same Runnable instance, so removeCallbacks in drawFrame cancels any pending frame
     * before reposting and at most one frame stays queued.
     */
    private final Runnable drawRunnable = new DrawFrameRunnable(this);
    /**
     * Read at the end of drawFrame; once false, no further frame is posted.
     */
    private boolean visible;
    SharedPreferences prefs;
    String customImagePath = null;
    public ArrayList petals = new ArrayList();
    Date currentDate = new Date();
    final Wallpaper wallpaper;
    Canvas canvas = null;
    SurfaceHolder surfaceHolder;
    Rect frameRect;
    int spriteHeight;
    int spriteHeightLimit;
    /**
     * Starts the drop sprite at the right edge; reset to the same value when its run ends.
     */
    int offsetX = Config.screenWidth;
    int offsetY;
    int sideOffsetX;
    int sideOffsetY;
    private SensorManager sensorManager = null;
    
    PetalWallpaperEngine(Wallpaper wallpaper) {
	// Engine is an inner class of WallpaperService, so the outer instance must be supplied to the
	// superclass constructor.
	wallpaper.super();
	this.wallpaper = wallpaper;
	spriteHeight = this.wallpaper.nightSprite.getHeight();
	spriteHeightLimit = this.wallpaper.nightSprite.getHeight();
	// Places the drop sprite fully above the top edge, and the next lines place the side sprite
	// fully left of the screen.
	offsetY = -spriteHeight;
	sideOffsetX = (0 - this.wallpaper.daySprite.getWidth());
	sideOffsetY = this.wallpaper.daySprite.getHeight()/2;
	sensorManager = (SensorManager) this.wallpaper.getSystemService(Context.SENSOR_SERVICE);

	prefs = this.wallpaper.getSharedPreferences("JLSakuraPref", Context.MODE_PRIVATE);
	prefs.registerOnSharedPreferenceChangeListener(this);	    
	// Passing a null key applies every stored setting before the first frame, because the listener
	// never reads the key.
	onSharedPreferenceChanged(prefs, null);
    }

    /**
     * Maps the local hour to modes 1 to 4 and swaps the bitmap to match: hour 6 gives sunrise (1),
     * hour 18 sunset (3), hour 22 night (4). drawFrame calls it on every frame in auto mode.
     */
    private int timeOfDayBackground() {
	Date date = new Date();
	int mode = 0;
	int hour = date.getHours();
	if (hour < 5) // 0 am to 5am night mode
	    mode = selectBackground(R.drawable.bg_night,4);
	else if (hour < 8) // 5am to 8am sunrise
	    mode = selectBackground(R.drawable.bg_sunrise,1);
	else if (hour < 17) // Day time 8am to 5pm
	    mode = selectBackground(R.drawable.bg_day,2);
	else if (hour < 19) // 5pm - 7pm sunset
	    mode = selectBackground(R.drawable.bg_sunset,3);
	else
	    // 7pm to 0am night mode
	    mode = selectBackground(R.drawable.bg_night,4);
	return mode;
    }
	    
    /**
     * Looks up the drawable id in wallpaper.backgroundBitmaps only when Config.backgroundType
     * differs from mode, and returns mode unchanged either way.
     */
    public int selectBackground(int id, int mode) {
	if (Config.backgroundType != mode) {
	    wallpaper.background = wallpaper.backgroundBitmaps.get(id);
	}
	return mode;
    }
    
    /**
     * Acts once: the NotificationSent flag written below turns every later call into a no-op. The
     * new values reach onSharedPreferenceChanged through the registered listener.
     */
    public void expireTrial() {
	if (!prefs.getBoolean("NotificationSent", false)) {
	    wallpaper.background = (Bitmap) wallpaper.backgroundBitmaps.get(R.drawable.bg_day);
	    Config.backgroundType = 2;
	    SharedPreferences myPrefs = wallpaper.getSharedPreferences("JLSakuraPref", WallpaperSettings.MODE_PRIVATE);		
	    SharedPreferences.Editor myEditor = myPrefs.edit();
	    myEditor.putString("BackgroundType", "0");
	    myEditor.putString("BackgroundAuto", "2");
	    myEditor.putString("NumFlowers","1");
	    myEditor.commit();
	    prefs.edit().putBoolean("NotificationSent", true).commit();
	    String text = "Your Sakura 48h trial has ended";
	    showTrialNotification(text);
	}
    }
    
    /**
     * Modes 1 to 4 pick a fixed bitmap; any other value, including 0, falls back to the time of
     * day.
     */
    public void setBackground(int mode) {
	switch(mode)
	{
    	    case 1:
    		wallpaper.background = wallpaper.backgroundBitmaps.get(R.drawable.bg_sunrise);
    		break;
    	    case 2:
    		wallpaper.background = wallpaper.backgroundBitmaps.get(R.drawable.bg_day);
    		break;
    	    case 3:
    		wallpaper.background = wallpaper.backgroundBitmaps.get(R.drawable.bg_sunset);
    		break;
    	    case 4:
    		wallpaper.background = wallpaper.backgroundBitmaps.get(R.drawable.bg_night);
    		break;
    	    default:
    		timeOfDayBackground();
	}
    }
        
    /**
     * Moves the sprite one pixel left and down per frame. With a screen width of 480 and a sprite
     * height of 100, offsetX falls to -101 after 581 frames; the next call resets the position and
     * clears Config.animating instead of drawing.
     */
    void drawDropAnimation(Canvas canvas) {
	if (offsetX < 0 - spriteHeightLimit) {
	    offsetX = Config.screenWidth;
	    offsetY = -spriteHeight;
	    Config.animating = false;
	} else {
	    offsetX--;
	    offsetY++;
	    canvas.drawBitmap(wallpaper.nightSprite, offsetX, offsetY, null);
	}
    }
    
    /**
     * Only the first Config.numFlowers petals are moved and drawn; the rest keep their positions.
     */
    void drawParticles(Canvas canvas, int mode) {
	int i = 0;	
	for (Petal p : wallpaper.petals) {
	    if (i >= Config.numFlowers) {
		break;
	    }
	    p.move();
	    canvas.drawBitmap(p.getBitmap(mode), p.getX(),
		    p.getY(), null);
	    i++;
	}
    }
        
    /**
     * Opens the store page for the paid package when tapped; the fixed id 2 makes a repeat replace
     * the earlier notification.
     */
    public void showTrialNotification(String message) {
   	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.bradeno.livewallpaper.sakura.plus"));
   	NotificationManager noteMan = (NotificationManager) wallpaper.getSystemService(Context.NOTIFICATION_SERVICE);
   	Notification trialNote = new Notification(R.drawable.sakura_low_res_icon, message, System.currentTimeMillis());
   	PendingIntent launchIntent = PendingIntent.getActivity(wallpaper.context, 1, intent, 0);
   	trialNote.setLatestEventInfo(wallpaper.context, "Your Sakura 48h trial has ended", "Click for more details", launchIntent);
   	noteMan.notify(2, trialNote);
    }  
    
    /**
     * The bounds-only first decode does not change the result, because inSampleSize is fixed at 2
     * and halves each side. Any exception returns null, which the caller stores as the background.
     */
    public Bitmap loadScaledResource(int id) {
	try
	{
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(wallpaper.context.getResources(),id,opts);
	    opts.inJustDecodeBounds = false;
	    opts.inSampleSize = 2;
	    return BitmapFactory.decodeResource(wallpaper.context.getResources(),id,opts);
	}
	catch(Exception e)
	{
	    return null;
	}
    }
    
    /**
     * Puts each sprite back at its start: the day sprite left of the screen, sunrise at the bottom
     * left, sunset at the right edge a third of the way down.
     */
    public void resetPositions() {
	sideOffsetX = (0 - wallpaper.daySprite.getWidth());
	wallpaper.sunriseX = -50;
	wallpaper.sunriseY = Config.screenHeight;
	wallpaper.sunsetX = Config.screenWidth;
	wallpaper.sunsetY =  Config.screenHeight / 3;
    }
    
    /**
     * Moves one pixel right and up per frame; the frame that passes the right edge still draws
     * before Config.animating stops later calls.
     */
    void drawRisingAnimation(Canvas canvas) {

	if (wallpaper.sunriseX > Config.screenWidth) {
	    Config.animating = false;
	}
	wallpaper.sunriseX++;
	wallpaper.sunriseY--;
	canvas.drawBitmap(wallpaper.sunriseSprite, wallpaper.sunriseX, wallpaper.sunriseY,
		null);

    }
    
    /**
     * A null decode result or any exception leaves the previous background in place.
     */
    public void loadCustomImage(String uriString) {
    	if (uriString!=null) {
    	    try
  		{
    		Bitmap bitmap = decodeUriBitmap(uriString);
    		if (bitmap!=null) {
    	    	    wallpaper.background = bitmap;
    		}
  		}
  		catch( Exception e)
  		{
  		}
    	}
    }
    
    /**
     * The stream is opened twice because the bounds-only decode consumes the first one. Only
     * images wider than the screen are downsampled. On any error the user sees a toast and null is
     * returned.
     */
    public Bitmap decodeUriBitmap(String path)
    {
	Bitmap bitmap= null;
	BitmapFactory.Options options = new BitmapFactory.Options();
	InputStream inputStream = null;

	try
	{
	    inputStream = wallpaper.getContentResolver().openInputStream(Uri.parse(path));
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(inputStream, null, options);
	    inputStream.close();
	    inputStream = wallpaper.getContentResolver().openInputStream(Uri.parse(path));
	    if (options.outWidth > Config.screenWidth) {
		options.inJustDecodeBounds = false;
		// Integer ratio of the larger side overshoot: a 2000x1500 image on a 480x800 screen gives
		// max(4, 1) = 4.
		int ratio = Math.max(options.outWidth / Config.screenWidth,
			options.outHeight / Config.screenHeight);
		options.inSampleSize = Config.calculateSampleSize(ratio);
		bitmap = BitmapFactory.decodeStream(inputStream,null, options);
	    } else {
		bitmap = BitmapFactory.decodeStream(inputStream);			
	    }
	}
	catch(Exception e)
	{
	    Toast.makeText(wallpaper.context, "Couldn't load photo, try another image", Toast.LENGTH_LONG).show();
	}
	finally
	{
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (IOException e) {
		}
	    }
	}

	return bitmap;
    }
  
    /**
     * Clearing visible also stops the loop if a frame is mid-draw, since drawFrame checks it
     * before reposting.
     */
    public void stopDrawing() {
	visible = false;
	handler.removeCallbacks(drawRunnable);
	sensorManager.unregisterListener(this);
    }
    
    /**
     * Only modes 9 to 12 load a bitmap; any other value leaves the background unchanged.
     */
    public void setStaticBackground(int mode) {
	switch (mode)
	{
	    case 9:
		wallpaper.background =  loadScaledResource(R.drawable.bg_sakura_white);
		break;
	    case 10:
		wallpaper.background =  loadScaledResource(R.drawable.bg_sakura_3);
		break;		
	    case 11:
		wallpaper.background =  loadScaledResource(R.drawable.bg_sakura_4);
		break;
	    case 12:
		wallpaper.background =  loadScaledResource(R.drawable.bg_sakura_5);
		break;
	}

    }
    
    /**
     * Moves one pixel left and down per frame until the sprite has left the screen by its own
     * width.
     */
    void drawSlideAnimation(Canvas canvas) {
	if (wallpaper.sunsetX < 0 - wallpaper.sunsetSprite.getWidth()) {
	    Config.animating = false;
	}
	wallpaper.sunsetX--;
	wallpaper.sunsetY++;
	canvas.drawBitmap(wallpaper.sunsetSprite, wallpaper.sunsetX, wallpaper.sunsetY,
		null);
    }
    
    /**
     * Hands TrialChecker a new TrialHandler bound to this engine, together with
     * Config.trialCheckKey.
     */
    public void startTrialCheck() {
	Handler handler = new TrialHandler(this);
	TrialChecker tm = new TrialChecker(handler);
	tm.check(Config.trialCheckKey);    	
    }

    /**
     * Slides horizontally at a fixed height, one pixel per frame, stopping once past the right
     * edge.
     */
    void drawSideAnimation(Canvas canvas) {
	if (sideOffsetX > Config.screenWidth) {
	    Config.animating = false;
	}
	sideOffsetX++;
	canvas.drawBitmap(wallpaper.daySprite, sideOffsetX, sideOffsetY,
		null);
    }
    
    /**
     * "0" to "3" double the speed at each step, giving 1, 2, 4 and 8; any other string keeps the
     * previous value.
     */
    public void applyDropSpeed(String speed) {
	if (speed.equals("0")) {
	    Config.dropSpeed = 1;
	} else if (speed.equals("1")) {
	    Config.dropSpeed = 2;
	} else if (speed.equals("2")) {
	    Config.dropSpeed = 4;
	} else if (speed.equals("3")) {
	    Config.dropSpeed = 8;
	}
    }
    
    /**
     * Drawing order is background, sprite, overlay, then petals, so the petals sit on top.
     */
    void drawFrame() {
	surfaceHolder = getSurfaceHolder();
	frameRect = surfaceHolder.getSurfaceFrame();
	try {
	    canvas = surfaceHolder.lockCanvas();
	    if (canvas != null) {
		int mode;
		// Mode 0 means automatic, so the time-of-day mode is worked out again on every frame.
		if (Config.backgroundMode == 0) {
		    mode = timeOfDayBackground();
		} else {
		    mode = Config.backgroundMode;
		}
		/** Draw background **/
		canvas.drawBitmap(wallpaper.background,null,Config.screenRect, null); 
		
		if (Config.animating) {
		    switch (mode) {
		    case 1:
			drawRisingAnimation(canvas);
			break;
		    case 2:
			drawSideAnimation(canvas);
			break;
		    case 3:
			drawSlideAnimation(canvas);
			break;
		    case 4:
			drawDropAnimation(canvas);
			break;
		    default:
			break;
		    }
		}
		
		// Modes 10 and above skip the overlay, which covers static 10 to 12 and custom 100; static
		// 9 still gets one.
		if (mode<10) {
	    	    if (mode==4) {
	    		canvas.drawBitmap(wallpaper.nightOverlay,null,Config.screenRect,null);
	    	    } else {
	    		canvas.drawBitmap(wallpaper.overlay,null,Config.screenRect, null); 		
	    	    }
		}

		drawParticles(canvas, mode);
		
	    }
	} finally {
	    // Runs in finally so the surface is released even when a draw call throws.
	    if (canvas != null) {
		surfaceHolder.unlockCanvasAndPost(canvas);
	    }

	}
	handler.removeCallbacks(drawRunnable);
	if (visible) {
	    // Reposting only while visible keeps the loop running at about one frame per 20 ms plus
	    // draw time.
	    handler.postDelayed(drawRunnable, 20L);
	}

    }
    
    /**
     * Accepts only "2", "4", "6" or "8"; any other string, including "1", keeps the previous
     * count.
     */
    public void applyFlowerCount(String count) {
	if (count.equals("2")) {
		Config.numFlowers = 2;
	    } else if (count.equals("4")) {
		Config.numFlowers = 4;
	    } else if (count.equals("6")) {
		Config.numFlowers = 6;
	    } else if (count.equals("8")) {
		Config.numFlowers = 8;
	    }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
	super.onCreate(surfaceHolder);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Stops drawing before unregistering, so no frame is scheduled after destruction.
	stopDrawing();
	prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset,
	    float xOffsetStep, float yOffsetStep, int xPixelOffset,
	    int yPixelOffset) {
	
    }

    /**
     * The orientation event's values[1] and values[2] are taken as pitch and roll. Pitch of -20 or
     * below forces tilt 0. Otherwise a roll of -30 gives -1, -40 gives -3 and 25 gives 1, and a
     * roll between -20 and 20 keeps the last tilt.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
	float pitch = event.values[1];
	float roll = event.values[2];

	if (pitch <= -20) {
	    Config.tilt = 0;
	} else if (roll < -20) {
	    if (roll < -35) {
		Config.tilt = -3;
	    } else {
		Config.tilt = -1;
	    }
	} else if (roll > 20) {
	    if (roll > 35) {
		Config.tilt = 3;
	    } else {
		Config.tilt = 1;
	    }
	}

    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	    String key) {
	applyDropSpeed(sharedPreferences.getString("DropSpeed", "1"));
	applyFlowerCount(sharedPreferences.getString("NumFlowers", "4"));
	// Stored values must be numeric strings, because Integer.parseInt throws on anything else.
	Config.backgroundType = Integer.parseInt(sharedPreferences.getString("BackgroundType", "0"));
	
	// 0 is time-based or fixed animated, 1 is a static image, 2 is a custom photo. Mode 100
	// matches no animation case and skips the overlay; any other type leaves the mode unchanged.
	switch (Config.backgroundType) {
	case 0:
	    Config.backgroundMode = Integer.parseInt(sharedPreferences.getString("BackgroundAuto", "0"));
	    setBackground(Config.backgroundMode);
	    // Restarts the sprite animation after an animated background is chosen.
	    Config.animating = true;
	    break;	
	case 1:
	    Config.backgroundMode = Integer.parseInt(sharedPreferences.getString("BackgroundStatic", "10"));
	    setStaticBackground(Config.backgroundMode);
	    Config.animating = false;
	    break;	
	case 2:
	    Config.backgroundMode = 100;
	    customImagePath = sharedPreferences.getString("image_custom", null);
	    Config.animating = false;
	    loadCustomImage(customImagePath);
	    break;	
	}
	System.gc();      	
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
	    int height) {
	super.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {

	super.onSurfaceCreated(holder);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {

	super.onSurfaceDestroyed(holder);
	stopDrawing();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
	this.visible = visible;
	if (visible) {
	    // The sensor is registered on each show and unregistered in stopDrawing, which keeps
	    // registrations paired.
	    sensorManager.registerListener(this, sensorManager
		    .getDefaultSensor(Sensor.TYPE_ORIENTATION),
		    SensorManager.SENSOR_DELAY_NORMAL);
	    
	    Config.animating = true;
	    resetPositions();
	    // The trial check repeats on every show until expireTrial sets NotificationSent.
	    if (!prefs.getBoolean("NotificationSent", false)) {
		startTrialCheck();
	    }	    
	    // A direct call starts the loop, since drawFrame reposts itself while visible.
	    drawFrame();
	} else {
	    stopDrawing();

	}        
    }    
}
