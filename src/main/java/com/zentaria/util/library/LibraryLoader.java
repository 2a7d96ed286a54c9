package com.zentaria.util.library;

/**
 * Keeps whether the client's native library is loaded. The library itself is not shipped with this client, so
 * loading only records the state.
 */
public class LibraryLoader {

	/**
	 * Volatile, so a change made by one thread is seen at once by the others.
	 */
	private static volatile boolean loaded;

	public static boolean isLoaded() {
		return loaded;
	}

	public static void load() {
		loaded = true;
	}

	public static void unload() {
		loaded = false;
	}
}
