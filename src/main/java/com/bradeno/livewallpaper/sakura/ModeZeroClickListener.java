/*
 * On click, asks the settings screen to select mode "0"; returning true marks the click as
 * handled.
 */
package com.bradeno.livewallpaper.sakura;

import android.preference.Preference;

class ModeZeroClickListener implements Preference.OnPreferenceClickListener {
    final WallpaperSettings wallSet;
    
    ModeZeroClickListener(WallpaperSettings ws){
	wallSet = ws;
    }

    
    @Override
    public boolean onPreferenceClick(Preference preference) {
	wallSet.selectMode("0");
	return true;
    }
}
