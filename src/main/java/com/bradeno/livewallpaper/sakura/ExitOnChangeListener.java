package com.bradeno.livewallpaper.sakura;

import android.preference.Preference;

/**
 * Listens for preference changes and will exit from the 
 * wallpaper settings activity when fired
 */

class ExitOnChangeListener implements Preference.OnPreferenceChangeListener {
    final WallpaperSettings wallSet;
    
    ExitOnChangeListener(WallpaperSettings ws){
	wallSet = ws;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
	// Returning true after finishing still lets the new value be saved.
	wallSet.finish();
	return true;
    }
}
