/*
 * Tests the settings screen against a live engine from Host. A list change is saved, closes the
 * screen and changes the number of petals drawn. The StaticPicture entry stores mode 1 and closes
 * the screen. The Purchase entry and choosing BackgroundType 2 both open the store page and leave
 * the screen open. choose and click call the listeners directly in place of a tap.
 */
package com.bradeno.livewallpaper.sakura;

import static com.bradeno.livewallpaper.sakura.Host.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
    /**
     * Host is built first, so its engine is already listening on JLSakuraPref when the screen
     * changes it.
     */
    final Host host = new Host();
    final WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();

    /** Picks a value as the list's dialog does. */
    private void choose(String key, String value) {
	ListPreference list = (ListPreference) settings.findPreference(key);
	// A listener that returns false leaves the value unchanged, as ListPreference does after its
	// dialog.
	if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
	    list.setValue(value);
	}
    }

    private void click(String key) {
	Preference entry = settings.findPreference(key);
	entry.getOnPreferenceClickListener().onPreferenceClick(entry);
    }

    @Test
    public void listChangeIsSavedClosesTheScreenAndReachesTheEngine() {
	host.show();
	choose("NumFlowers", "8");
	assertEquals("8", host.prefs.getString("NumFlowers", null));
	assertTrue(settings.isFinishing());
	// Eight petals on the next frame show that the engine read the new count.
	assertEquals(8, count(host.frame(), "petal"));
    }

    @Test
    public void staticPictureEntryStoresModeOneAndCloses() {
	click("StaticPicture");
	assertEquals("1", host.prefs.getString("BackgroundType", null));
	assertTrue(settings.isFinishing());
    }

    @Test
    public void paidVersionEntryAndOwnPhotoOpenTheStorePage() {
	click("Purchase");
	assertStorePage(shadowOf(settings).getNextStartedActivity());
	// 2 is the own-photo background: the store page opens and the screen stays open.
	choose("BackgroundType", "2");
	assertStorePage(shadowOf(settings).getNextStartedActivity());
	assertFalse(settings.isFinishing());
    }

    /**
     * Static so that TrialTest can check its notice's intent with it too.
     */
    static void assertStorePage(Intent intent) {
	assertEquals(Intent.ACTION_VIEW, intent.getAction());
	assertEquals("market://details?id=com.bradeno.livewallpaper.sakura.plus", intent.getDataString());
    }
}
