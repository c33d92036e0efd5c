/*
 * Stand-in for Google Play services' sign-in: a token for a Google account that the device's
 * AccountManager holds, cached on the device until it is invalidated. The userinfo stand-in
 * (standin.HttpStandIn) knows the tokens issued here.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.HttpStandIn;

public final class GoogleAuthUtil {
	private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String email, String scope) throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(email)) {
				return CACHE.computeIfAbsent(email + " " + scope, key -> {
					String token = UUID.randomUUID().toString();
					HttpStandIn.TOKENS.put(token, email);
					return token;
				});
			}
		}
		throw new GoogleAuthException("No Google account " + email + " on this device");
	}

	public static void invalidateToken(Context context, String token) {
		CACHE.values().remove(token);
	}
}
