/*
 * Tests IabService against StandInStore, which Host.bindStore installs as what a bind to the
 * store's billing intent reaches. The public half of KEYS is given to IabService; a purchase
 * signed with OTHER_KEYS' private key must be refused. setUp waits until the first inventory query
 * has finished, so each test starts with setup done. buy runs a whole purchase flow by handling
 * the store's answer at once.
 */
package com.dalritor.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import jp.co.calrotec.evapuzzlebuster.a.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabServiceTest {
	private static final KeyPair KEYS = keyPair();
	private static final KeyPair OTHER_KEYS = keyPair();

	private final IabService iab = new IabService();
	private Activity activity;
	private StandInStore store;

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// Static fields, so the two 1024-bit pairs are made once and shared by every test in
			// the class.
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		store = new StandInStore(activity);
		Host.bindStore(store);
		iab.inAppBillingInit(activity, Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
		Host.await(iab::getInventoryFinished);
	}

	private void buy(String payload) {
		iab.startPurchaseFlow(activity, IabService.SKU_GAS, IabService.RC_REQUEST, payload);
		// The answer is handled on the calling thread, so the purchase is already finished without
		// waiting.
		assertTrue(iab.handleActivityResult(IabService.RC_REQUEST, Activity.RESULT_OK, store.answer()));
		assertTrue(iab.getPurchaseFinished());
	}

	@Test
	public void setsUpAndFindsTheStoreUnpaid() {
		assertTrue(iab.getSetupFinished());
		assertTrue(iab.getSetupResult());
		assertTrue(iab.getInAppSupported());
		assertFalse(iab.checkInventoryPurchase(IabService.SKU_GAS));

		buy("payload");
		// With nothing sold, the flow ends with 1, the user-cancelled code, and no purchase is
		// kept.
		assertEquals(1, iab.getPurchaseResult());
		assertFalse(iab.checkPurchase());

		iab.startConsume();
		assertTrue(iab.getConsumeFinished());
		// Consuming with no purchase is expected to finish at once with 6, the store's error code.
		assertEquals(6, iab.getConsumeResult());

		iab.inAppBillingRelease();
		// Release must unbind the one connection made by setup, and afterwards a billing result is
		// no longer claimed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertFalse(iab.handleActivityResult(IabService.RC_REQUEST, Activity.RESULT_OK, store.answer()));
	}

	@Test
	public void buysAndConsumesASignedPurchase() throws Exception {
		store.sell(KEYS.getPrivate());
		buy("payload");
		assertEquals(0, iab.getPurchaseResult());
		assertTrue(iab.checkPurchase());
		Intent answer = store.answer();
		// The purchase keeps the answer's JSON and signature exactly, the strings the signature
		// check ran on.
		assertEquals(answer.getStringExtra("INAPP_PURCHASE_DATA"), iab.getPurchaseString());
		assertEquals(answer.getStringExtra("INAPP_DATA_SIGNATURE"), iab.getPurchaseSignature());
		String orderId = new JSONObject(iab.getPurchaseString()).getString("orderId");
		assertEquals(orderId, iab.getPurchaseOrderId());

		// A fresh inventory query now finds the bought SKU, because its signature checks out.
		iab.startInventorySetup();
		Host.await(iab::getInventoryFinished);
		assertTrue(iab.checkInventoryPurchase(IabService.SKU_GAS));

		iab.startConsume();
		Host.await(iab::getConsumeFinished);
		assertEquals(0, iab.getConsumeResult());
		assertEquals(orderId, iab.getConsumePurchaseOrderId());
		assertFalse(iab.checkPurchase());
	}

	@Test
	public void refusesAWrongSignatureOrPayload() throws Exception {
		store.sell(OTHER_KEYS.getPrivate());
		buy("payload");
		// -1003 is IabHelper's IABHELPER_VERIFICATION_FAILED; the refused purchase is also left
		// out of the next inventory.
		assertEquals(-1003, iab.getPurchaseResult());
		assertFalse(iab.checkPurchase());
		iab.startInventorySetup();
		Host.await(iab::getInventoryFinished);
		assertFalse(iab.checkInventoryPurchase(IabService.SKU_GAS));

		store.sell(KEYS.getPrivate());
		// The second flow starts, with another payload, before the first one's answer is handled.
		// The test expects that answer, although its request code matches, to leave no purchase.
		iab.startPurchaseFlow(activity, IabService.SKU_GAS, IabService.RC_REQUEST, "first");
		Intent firstAnswer = store.answer();
		iab.startPurchaseFlow(activity, IabService.SKU_GAS, IabService.RC_REQUEST, "second");
		assertTrue(iab.handleActivityResult(IabService.RC_REQUEST, Activity.RESULT_OK, firstAnswer));
		assertTrue(iab.getPurchaseFinished());
		assertFalse(iab.checkPurchase());
	}
}
