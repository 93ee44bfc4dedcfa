/*
 * Handles trial messages on the thread whose Looper it was created with. Message 1 records the
 * start time, or ends the trial after 48 hours; message 2 carrying "1" ends it at once.
 */
package com.bradeno.livewallpaper.sakura;

import android.os.Handler;
import android.os.Message;

import java.util.Date;

class TrialHandler extends Handler {
    final PetalWallpaperEngine parentEngine;
    TrialHandler(PetalWallpaperEngine engine) {
	super();
	parentEngine = engine;
    }
	
    @Override public void handleMessage(Message msg) {
	switch(msg.what) {
	    case 1:
		long diff = 0;
		// The first message stores the start time. Later messages end the trial once 48 hours
		// have passed.
		long saved_time = parentEngine.prefs.getLong("com.bradeno.livewallpaper.datetime1", 0);
		if (saved_time == 0) {
			Date rightNow = new Date();
			parentEngine.prefs.edit().putLong("com.bradeno.livewallpaper.datetime1", rightNow.getTime()).commit();
		} else {
			Date rightNow = new Date();
			diff = rightNow.getTime() - saved_time;
			// Integer division counts whole hours: 47 h 59 min gives 47 and keeps the trial
			// running.
			if(diff / (60 * 60 * 1000) >= 48)
			{
			    Config.numFlowers = 1;
			    parentEngine.expireTrial();
			}
		}
		break;
	    case 2:
		// msg.obj must be a String, or the cast throws.
		if(((String)msg.obj).equals("1")) {
			Config.numFlowers = 1;
			Config.backgroundMode = 2;
			Config.backgroundType = 0;
			parentEngine.expireTrial();			
		}
		break;
	}
    }
};
