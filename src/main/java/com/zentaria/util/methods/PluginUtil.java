package com.zentaria.util.methods;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the implementations of an extension point, registered as services (META-INF/services) under the name of
 * the extension's type.
 */
public class PluginUtil {

	/**
	 * @param extensionId the id of the extension point
	 * @return an array of the type, holding an instance of each implementation
	 */
	public static Object[] getExtensions(String extensionId, Class<?> type) {
		List<Object> extensions = new ArrayList<Object>();
		// Each call makes a new loader, so every call gets fresh instances, in the order the
		// services are found, through the thread's context class loader.
		for (Object extension : ServiceLoader.load(type)) {
			extensions.add(extension);
		}
		// The array's runtime type is type[], so callers can cast it to that array type.
		return extensions.toArray((Object[]) Array.newInstance(type, extensions.size()));
	}

	/**
	 * @return the first implementation, or null if there is none
	 */
	public static Object getPlugin(String extensionId, Class<?> type) {
		Object[] extensions = getExtensions(extensionId, type);
		return extensions.length > 0 ? extensions[0] : null;
	}
}
