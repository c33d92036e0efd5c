/*
 * Tests CGMDataMan's push registration and GCMIntentService's notifications under Robolectric.
 * REGIST_URL and UNREGIST_URL point at an HttpStandIn server whose registrations map, keyed by
 * registration ID, shows what reached it. Started services don't run by themselves, so
 * Host.runStartedServices runs them after each step that starts one.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGMDataManTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpStandIn server;

	@Before
	public void setUp() throws Exception {
		server = new HttpStandIn(Files.createTempDirectory("push"));
		CGMDataMan.REGIST_URL = server.url("/push_regdev.php");
		CGMDataMan.UNREGIST_URL = server.url("/unregister.php");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registersOnceThenUnregisters() {
		// The first init starts a registering service; afterwards the server holds this ID with
		// the package name and device_type 1.
		CGMDataMan.init(app);
		Host.runStartedServices();
		String regId = CGMDataMan.getRegId();
		Map<String, String> registration = server.registrations.get(regId);
		assertEquals("jp.co.calrotec.evapuzzlebuster.a", registration.get("app_package"));
		assertEquals("1", registration.get("device_type"));

		// A second init while an ID is held starts no service and keeps the same ID.
		CGMDataMan.init(app);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(regId, CGMDataMan.getRegId());

		CGMDataMan.unRegister(app);
		Host.runStartedServices();
		assertTrue(server.registrations.isEmpty());
		assertNull(CGMDataMan.getRegId());
	}

	@Test
	public void showsMessagesUnlessPaused() {
		CGMDataMan.init(app);
		CGMDataMan.restartNotification(); // the game is in the background
		deliver("first");
		assertEquals("first", shownText());
		assertTrue(CGMDataMan.hasNotification());

		// Pausing also removes the shown notification, and a message delivered while paused isn't
		// shown.
		CGMDataMan.pauseAndClearNotification();
		assertNull(shownText());
		deliver("while paused");
		assertNull(shownText());

		CGMDataMan.restartNotification();
		deliver("third");
		assertEquals("third", shownText());
		// Clearing removes the shown notification and resets the pending flag.
		CGMDataMan.clearHasNotification();
		assertNull(shownText());
		assertFalse(CGMDataMan.hasNotification());
	}

	/**
	 * Uses the push receive action and names GCMIntentService directly, so runStartedServices
	 * builds that service for it.
	 */
	private void deliver(String message) {
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setClass(app, GCMIntentService.class).putExtra("message", message));
		Host.runStartedServices();
	}

	/**
	 * Text of the first notification shown, or null when none is shown.
	 */
	private String shownText() {
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TEXT);
	}
}
