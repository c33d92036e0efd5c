/*
 * Robolectric tests of WebActivity as launched by ShowWebActivity.showWebActivity. open() starts
 * it from a bare host activity, builds WebActivity from the captured intent and takes its WebView
 * and WebViewClient, so each test can feed URLs and errors straight to the client. The tests check
 * which URLs the client takes over, when the activity finishes, and that ShowWebActivity's flag
 * stays set until the main looper has run 500 ms after closing.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	private static final String PAGE = "http://127.0.0.1/campaign.html";

	private WebActivity web;
	private WebView view;
	private WebViewClient client;

	private void open() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ShowWebActivity.showWebActivity(game, PAGE);
		assertTrue(ShowWebActivity.isShowWebActivity());
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
		// The WebView is taken as the first child of the content frame, so this relies on
		// WebActivity setting it as its content view.
		view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		client = shadowOf(view).getWebViewClient();
	}

	@Test
	public void showsThePageAndClosesOnTheCloseUrl() {
		open();
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
		// False means the WebView loads an ordinary http page itself, while the market URL below
		// is taken over and sent out as an ACTION_VIEW intent.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/next.html"));

		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
		Intent market = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=x"), market.getData());
		assertFalse(web.isFinishing());

		assertTrue(client.shouldOverrideUrlLoading(view, "webto://CloseWindow"));
		assertTrue(web.isFinishing());
		assertTrue(ShowWebActivity.isShowWebActivity());
		// The flag clears only through delayed work on the main looper, which runs once idleFor
		// moves the paused looper's clock forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(ShowWebActivity.isShowWebActivity());
	}

	@Test
	public void closesOnALoadError() {
		open();
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "not found", PAGE);
		assertTrue(web.isFinishing());
	}

	@Test
	public void staysWithoutAStoreAppAndClearsTheFlagOnBack() {
		open();
		// With checking on, startActivity throws when nothing resolves the intent, as on a device
		// without a store app, and the activity is still expected to stay open.
		shadowOf(web.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
		assertFalse(web.isFinishing());

		web.onBackPressed();
		assertTrue(web.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(ShowWebActivity.isShowWebActivity());
	}
}
