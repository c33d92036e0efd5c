/*
 * The part of Google Play's billing service that IabHelper calls, bound with the intent
 * "com.android.vending.billing.InAppBillingService.BIND" to the package "com.android.vending".
 * Answers carry "RESPONSE_CODE": 0 ok, 1 cancelled by the user, 6 error, 8 item not owned.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** "BUY_INTENT": a PendingIntent for the store's buy screen, whose result intent is its answer. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/** "INAPP_PURCHASE_DATA_LIST" and "INAPP_DATA_SIGNATURE_LIST": the items owned. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
