/*
 * On click, starts a purchase request through the settings screen; returning true marks the click
 * as handled.
 */
package com.bradeno.livewallpaper.sakura;

import android.preference.Preference;

class PurchaseClickListener implements Preference.OnPreferenceClickListener {

    final WallpaperSettings wallSet;
    
    PurchaseClickListener(WallpaperSettings ws){
	wallSet = ws;
    }

    
    @Override
    public boolean onPreferenceClick(Preference preference) {
	wallSet.requestPurchase();
	return true;
    }

}
