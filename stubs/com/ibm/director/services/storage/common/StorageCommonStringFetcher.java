// Stand-in for the host's storage message catalogue (storage common services).
package com.ibm.director.services.storage.common;

import java.util.Locale;
import java.util.Map;

public class StorageCommonStringFetcher {
	private static final Map<String, String> strings = Map.of("V7000_DESC", "Flex System V7000 Storage Node");

	/** The text of the key (one language only), or the key itself when the catalogue lacks it. */
	public static String getString(String key, Locale locale) {
		return strings.getOrDefault(key, key);
	}
}
