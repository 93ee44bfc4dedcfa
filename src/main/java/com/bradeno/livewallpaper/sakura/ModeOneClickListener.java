/*
 * On click, asks the settings screen to select mode "1"; returning true marks the click as
 * handled.
 */
package com.bradeno.livewallpaper.sakura;

import android.preference.Preference;

class ModeOneClickListener implements Preference.OnPreferenceClickListener {
    final WallpaperSettings wallSet;
    
    ModeOneClickListener(WallpaperSettings ws){
	wallSet = ws;
    }

    
    @Override
    public boolean onPreferenceClick(Preference preference) {
	wallSet.selectMode("1");
	return true;
    }

}
