/*
 * Stand-in for Google Play's billing service, which can't be had here. It answers unpaid: billing
 * is supported, nothing is owned, a purchase ends cancelled by the user (1) and a consume is
 * refused as not owned (8). Only a test's own call to sell() makes it sell, signing each
 * purchase with the key that the test gives.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends Binder implements IInAppBillingService {
	private final Context context;
	private final Map<String, String[]> owned = new LinkedHashMap<>(); // token to {data, signature}
	private PrivateKey signingKey = null;
	private Intent answer = null;
	private int orders = 0;

	public StandInStore(Context context) {
		this.context = context;
		attachInterface(this, DESCRIPTOR);
	}

	/** Makes the store sell, signing each purchase with this key. */
	public void sell(PrivateKey key) {
		signingKey = key;
	}

	/** The result intent of the last buy screen: what the store answers the app. */
	public Intent answer() {
		return answer;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		answer = new Intent().putExtra("RESPONSE_CODE", 1);
		if (signingKey != null) {
			try {
				orders++;
				String data = new JSONObject().put("orderId", "order." + orders).put("packageName", packageName)
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("developerPayload", developerPayload)
						.put("purchaseToken", "token." + orders).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(signingKey);
				signer.update(data.getBytes(StandardCharsets.UTF_8));
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				owned.put("token." + orders, new String[] { data, signature });
				answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
						.putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch (JSONException | GeneralSecurityException e) {
				answer = new Intent().putExtra("RESPONSE_CODE", 6);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) == null ? 8 : 0;
	}
}
