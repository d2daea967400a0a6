/*
 * Drives MainActivity's options menu and XmlManager under Robolectric. It covers the settings
 * screen with its free-build interval and autostart limits, the refusals made while monitoring or
 * in the free build, the store link, and a write-then-load round trip of the site list through
 * sites.xml on external storage. Sites are put into the database and read back through
 * TestSupport, and toasts are read with lastToast.
 */
package com.melsanor.updatemonitorfree;

import static com.melsanor.updatemonitorfree.TestSupport.HOST;
import static com.melsanor.updatemonitorfree.TestSupport.insertSite;
import static com.melsanor.updatemonitorfree.TestSupport.lastToast;
import static com.melsanor.updatemonitorfree.TestSupport.storedCount;
import static com.melsanor.updatemonitorfree.TestSupport.storedSite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.melsanor.uc.utils.UcDb;
import com.melsanor.uc.utils.XmlManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The list file XmlManager writes and reads, and the tests check whether it exists to see
	 * whether a write happened.
	 */
	private final File sitesFile = new File(Environment.getExternalStorageDirectory(), "sites.xml");

	private MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void settingsShowIntervalAndKeepFreeLimits() {
		MainActivity m = startMain();
		shadowOf(m).clickMenuItem(R.id.prefs);
		// The menu click only starts an intent, so the settings activity is then built from that
		// intent to inspect its preferences.
		Intent started = shadowOf(m).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		ListPreference interval = (ListPreference) settings.getPreferenceScreen().findPreference("ucinterval");
		assertEquals("1 hours", interval.getSummary().toString());

		interval.setValue("600");
		assertEquals("10 minutes", interval.getSummary().toString());
		interval.setValue("1800");
		// 1800 is refused with a toast and the value stays 3600, so the summary goes back to 1
		// hours.
		assertEquals("Free version supports only intervals of 10 mins or 1 hours", lastToast());
		assertEquals("3600", interval.getValue());
		assertEquals("1 hours", interval.getSummary().toString());

		CheckBoxPreference autostart = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("autostart");
		// Autostart is shown disabled and unchecked, so it can't be turned on from this screen.
		assertFalse(autostart.isEnabled());
		assertFalse(autostart.isChecked());
	}

	@Test
	public void settingsRefusedWhileMonitoring() {
		insertSite("one", "http://" + HOST + "/one.html", "One", "");
		MainActivity m = startMain();
		// Once the monitor has been started, the prefs item refuses with a toast and starts
		// nothing.
		m.findViewById(R.id.startalarm).performClick();
		shadowOf(m).clickMenuItem(R.id.prefs);
		assertEquals("Please stop monitor before", lastToast());
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void getProOpensStorePage() {
		MainActivity m = startMain();
		shadowOf(m).clickMenuItem(R.id.pro);
		Intent store = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.melsanor.updatemonitor", store.getDataString());
	}

	@Test
	public void freeBuildRefusesSaveAndLoad() {
		insertSite("one", "http://" + HOST + "/one.html", "One", "");
		MainActivity m = startMain();
		shadowOf(m).clickMenuItem(R.id.save);
		assertEquals("You can't save site lists in free version, try PRO!", lastToast());
		assertFalse(sitesFile.exists());
		shadowOf(m).clickMenuItem(R.id.load);
		assertEquals("You can't load site lists in free version, try PRO!", lastToast());
	}

	@Test
	public void writeXmlThenLoadFromXmlRestoresSites() {
		// The text holds & and < >, so the round trip shows these characters survive being written
		// to XML and parsed back.
		insertSite("fish", "http://" + HOST + "/fish.html", "Fish & Chips <today>", "");
		insertSite("shop", "http://" + HOST + "/shop.html", "Apples sold out", "in stock");
		MainActivity m = startMain();
		XmlManager.writeXml(m);
		assertTrue(sitesFile.exists());
		UcDb db = new UcDb(m);
		db.open();
		// Both rows are removed before loading, so the count of 2 afterwards can only come from
		// the file.
		db.removeData("fish");
		db.removeData("shop");
		db.close();

		XmlManager.loadFromXml(m);
		assertEquals(2, storedCount());
		// storedSite gives url, texttofind and text in that order, and the empty texttofind comes
		// back as an empty string.
		assertArrayEquals(new String[] { "http://" + HOST + "/fish.html", "", "Fish & Chips <today>" }, storedSite("fish"));
		assertArrayEquals(new String[] { "http://" + HOST + "/shop.html", "in stock", "Apples sold out" }, storedSite("shop"));
	}

	@Test
	public void listFileMistakes() {
		MainActivity m = startMain();
		XmlManager.writeXml(m);
		// With no sites, the write stops at a toast and creates no file, so the load then reports
		// the missing file and adds nothing.
		assertEquals("List of sites is empty!", lastToast());
		assertFalse(sitesFile.exists());
		XmlManager.loadFromXml(m);
		assertEquals("No file sites.xml found", lastToast());
		assertEquals(0, storedCount());
	}
}
