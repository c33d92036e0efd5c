package com.dalritor.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

/** The verified items that the user owns, by SKU. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
