/*
 * Tests the monitor's life cycle under Robolectric. Starting it from MainActivity schedules one
 * repeating wake-up alarm for MyAlarmService and posts a notification, and stopping clears both.
 * One run of the service fetches the stored sites, then updates and notifies only where the page
 * changed and holds the wanted text. The boot broadcast schedules the alarm only when autostart is
 * set. Pages come from TestSupport's local server, and alarms and notifications are read from
 * Robolectric's shadows.
 */
package com.melsanor.updatemonitorfree;

import static com.melsanor.updatemonitorfree.TestSupport.HOST;
import static com.melsanor.updatemonitorfree.TestSupport.insertSite;
import static com.melsanor.updatemonitorfree.TestSupport.lastToast;
import static com.melsanor.updatemonitorfree.TestSupport.serve;
import static com.melsanor.updatemonitorfree.TestSupport.storedSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A shadow of the app's notification manager, so it sees what the app posts and cancels.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private List<ScheduledAlarm> alarms() {
		// Read again on each call, because scheduling and cancelling change the list.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** One repeating alarm that starts MyAlarmService every given seconds. */
	private void assertServiceAlarm(int seconds) {
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The interval is kept in milliseconds, so 3600 seconds must show as 3600000.
		assertEquals(seconds * 1000L, alarm.getIntervalMs());
		// The pending intent must start a service, not an activity or a broadcast.
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(MyAlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	private String status(MainActivity m) {
		return ((TextView) m.findViewById(R.id.tvstatus)).getText().toString();
	}

	@Test
	public void startNeedsASiteThenSchedulesAlarmAndNotifies() {
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		empty.findViewById(R.id.startalarm).performClick();
		assertEquals("Please add at least a site before", lastToast());
		// With no site stored, the start is refused before any alarm is scheduled.
		assertTrue(alarms().isEmpty());

		insertSite("one", "http://" + HOST + "/one.html", "One", "");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.startalarm).performClick();
		// No interval preference is set here, so the alarm uses 3600 seconds, the value the
		// settings screen shows as 1 hours.
		assertServiceAlarm(3600);
		Notification active = notifications.getNotification(43287);
		assertEquals("Update Monitor active", active.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("ACTIVE", status(m));
	}

	@Test
	public void stopCancelsAlarmAndNotification() {
		insertSite("one", "http://" + HOST + "/one.html", "One", "");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.startalarm).performClick();
		m.findViewById(R.id.cancelalarm).performClick();
		assertTrue(alarms().isEmpty());
		// The active notice is the only notification in this test, so a size of 0 means it was
		// cancelled.
		assertEquals(0, notifications.size());
		assertEquals("NOT ACTIVE", status(m));
	}

	@Test
	public void periodicCheckStoresAndNotifiesOnlyWantedChanges() throws Exception {
		// Five pages cover the cases: text unchanged, a change without Sale, a server error, and
		// two changes that contain Sale.
		serve("/same.html", 200, "<html><body>Same text</body></html>");
		serve("/nosale.html", 200, "<html><body>Prices up</body></html>");
		serve("/broken.html", 500, "<html><body>Broken</body></html>");
		serve("/sale-page.html", 200, "<html><body>Big Sale today</body></html>");
		insertSite("same", "http://" + HOST + "/same.html", "Same text", "");
		insertSite("nosale", "http://" + HOST + "/nosale.html", "Prices", "Sale");
		insertSite("broken", "http://" + HOST + "/broken.html", "Was fine", "");
		serve("/sale-news.html", 200, "<html><body>Sale ends</body></html>");
		String changed = "http://" + HOST + "/sale-page.html";
		insertSite("sale", changed, "No news", "Sale");
		// Same URL length as the site above; both changes must stay on show.
		insertSite("news", "http://" + HOST + "/sale-news.html", "No news", "Sale");
		// Checked on a device without a mobile network.
		TestSupport.wifiOnly();

		// Runs the service once, as the alarm would, with flags 0 and start id 1.
		Robolectric.buildService(MyAlarmService.class).create().startCommand(0, 1);
		// The fetches run off the main thread, so the test waits until at least two notifications
		// exist.
		TestSupport.waitFor(() -> notifications.size() > 1);

		Set<String> visited = new HashSet<String>();
		for (Notification updated : notifications.getAllNotifications()) {
			assertEquals("Site updated!", updated.tickerText.toString());
			Intent visit = shadowOf(updated.contentIntent).getSavedIntent();
			assertEquals(Intent.ACTION_VIEW, visit.getAction());
			visited.add(visit.getDataString());
		}
		// The set must hold both Sale pages and nothing else, so both notifications stay on show
		// and the other three sites get none.
		assertEquals(new HashSet<String>(Arrays.asList(changed, "http://" + HOST + "/sale-news.html")), visited);
		// Notified sites store the new page text, while a 500 reply, an unchanged page or a change
		// lacking Sale leaves the stored text as it was.
		assertEquals("Big Sale today", storedSite("sale")[2]);
		assertEquals("Sale ends", storedSite("news")[2]);
		assertEquals("Same text", storedSite("same")[2]);
		assertEquals("Prices", storedSite("nosale")[2]);
		assertEquals("Was fine", storedSite("broken")[2]);
	}

	@Test
	public void bootSchedulesAlarmOnlyWithAutostart() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver runs through the main looper, so the looper is idled before alarms are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms().isEmpty());

		// With autostart on, the stored interval of 600 must replace the 3600 default.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart", true).putString("ucinterval", "600").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertServiceAlarm(600);
	}
}
