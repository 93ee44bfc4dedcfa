/*
 * Accepts every change: the value "2" starts a purchase request, and any other value closes the
 * settings activity.
 */
package com.bradeno.livewallpaper.sakura;

import android.preference.Preference;

class TrialPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final WallpaperSettings wallSet;
    
    TrialPreferenceChangeListener(WallpaperSettings ws){
	wallSet = ws;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
	if (newValue.equals("2"))
	{
	    wallSet.requestPurchase();	    
	}
	else
	{
	    wallSet.finish();
	}
	return true;
    }

}
