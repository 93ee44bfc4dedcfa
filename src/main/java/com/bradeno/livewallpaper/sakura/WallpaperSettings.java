/*
 * onCreate points the preference manager at JLSakuraPref, inflates R.xml.settings and gives each
 * entry a listener built around this activity. BackgroundType gets one listener, four list entries
 * share one kind, and each clickable entry gets its own. selectMode and requestPurchase are the
 * actions this activity offers; the tests show the StaticPicture click ending as selectMode with
 * "1" does.
 */
package com.bradeno.livewallpaper.sakura;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. Its preferences live in "JLSakuraPref", which the engine listens
 * to.
 */
public class WallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// This must come before addPreferencesFromResource, so that the inflated entries read and
	// write JLSakuraPref instead of the default preference file.
	getPreferenceManager().setSharedPreferencesName("JLSakuraPref");
	addPreferencesFromResource(R.xml.settings);
	// findPreference returns null for a key that is absent from R.xml.settings, so every key used
	// here must exist there or onCreate throws.
	findPreference("BackgroundType").setOnPreferenceChangeListener(new TrialPreferenceChangeListener(this));
	for (String key : new String[] {"BackgroundAuto", "BackgroundStatic", "NumFlowers", "DropSpeed"}) {
	    findPreference(key).setOnPreferenceChangeListener(new ExitOnChangeListener(this));
	}
	findPreference("AnimatedScene").setOnPreferenceClickListener(new ModeZeroClickListener(this));
	findPreference("StaticPicture").setOnPreferenceClickListener(new ModeOneClickListener(this));
	findPreference("Purchase").setOnPreferenceClickListener(new PurchaseClickListener(this));
    }

    /**
     * Stores the mode as BackgroundType, where a running engine picks it up, and closes the screen.
     */
    void selectMode(String mode) {
	// commit writes the value before finish runs, and listeners registered on JLSakuraPref are
	// told of the new value.
	getSharedPreferences("JLSakuraPref", MODE_PRIVATE).edit().putString("BackgroundType", mode).commit();
	finish();
    }

    /**
     * Opens the paid version's store page.
     */
    void requestPurchase() {
	// startActivity throws ActivityNotFoundException when no app on the device handles the market
	// scheme.
	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradeno.livewallpaper.sakura.plus")));
    }
}
