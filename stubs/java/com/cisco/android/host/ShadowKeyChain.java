package com.cisco.android.host;

import android.content.Context;
import android.security.KeyChain;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the system KeyChain service's certificate store (Robolectric has none): the chains
 * the user has installed, by alias. The chooser itself stays Android's (KeyChain.choosePrivateKeyAlias
 * starts the host's chooser activity, which a test answers through the intent's response binder).
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
	public static final Map<String, X509Certificate[]> CHAINS = new HashMap<>();

	@Resetter
	public static void reset() {
		CHAINS.clear();
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) {
		return CHAINS.get(alias);
	}
}
