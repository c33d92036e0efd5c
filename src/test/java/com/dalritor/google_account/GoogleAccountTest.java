/*
 * Tests GoogleAccount against an HttpStandIn server that answers the profile request at
 * GetUserProfile._userInfoUrl, with accounts supplied through Robolectric's AccountManager shadow.
 */
package com.dalritor.google_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.nio.file.Files;

import jp.co.calrotec.evapuzzlebuster.a.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest {
	private static final String EMAIL = "taro@example.com";

	private final GoogleAccount account = new GoogleAccount();
	private Activity activity;
	private HttpStandIn server;

	@Before
	public void setUp() throws Exception {
		server = new HttpStandIn(Files.createTempDirectory("userinfo"));
		GetUserProfile._userInfoUrl = server.url("/oauth2/v1/userinfo");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		account.initialize(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * sync is expected to be false before a fetch, true once it finishes (Host.await runs the main
	 * looper until then), and false again right after, so each finished fetch is reported once.
	 */
	private void fetch() throws InterruptedException {
		assertFalse(account.sync());
		account.execute();
		Host.await(account::sync);
		assertFalse(account.sync());
	}

	@Test
	public void readsTheProfileAndRenewsARejectedToken() throws Exception {
		shadowOf(AccountManager.get(activity)).addAccount(new Account(EMAIL, "com.google"));
		fetch();
		assertFalse(account.isError());
		assertEquals("taro", account.getName());
		// The ID is the address's hashCode with the sign bit cleared, so it is never negative: a
		// hash of -5 gives 2147483643.
		assertEquals(String.valueOf(EMAIL.hashCode() & 0x7fffffff), account.getID());

		// With the server's tokens cleared, the account's token is rejected and this fetch ends in
		// an error. The next fetch is expected to succeed, so the token must be replaced in
		// between.
		HttpStandIn.TOKENS.clear();
		fetch();
		assertTrue(account.isError());

		fetch();
		assertFalse(account.isError());
		assertEquals("taro", account.getName());
	}

	@Test
	public void failsWithoutAGoogleAccount() {
		// With no account, execute is expected to fail with no waiting, and the name and ID fall
		// back to their defaults.
		account.execute();
		assertFalse(account.sync());
		assertTrue(account.isError());
		assertEquals("no name", account.getName());
		assertEquals("id unknown", account.getID());
	}
}
