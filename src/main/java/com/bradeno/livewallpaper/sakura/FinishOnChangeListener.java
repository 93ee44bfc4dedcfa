/*
 * Closes the settings activity whenever the attached preference changes; returning true lets the
 * preference keep its new value.
 */
package com.bradeno.livewallpaper.sakura;

import android.preference.Preference;

class FinishOnChangeListener implements Preference.OnPreferenceChangeListener {
    final WallpaperSettings wallSet;
    
    FinishOnChangeListener(WallpaperSettings ws){
	wallSet = ws;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
	wallSet.finish();
	return true;
    }
}
