package com.zentaria.util.methods;

import com.zentaria.systemutils.SystemUtil;

import java.io.File;
import java.io.IOException;

/**
 * Opens model files in new sessions of the product.
 */
public class MphSessionUtil {

	/**
	 * Starts the product's launcher, bin/zentaria under the install root, with the model file.
	 */
	public static void openNewSession(String path) throws IOException {
		File launcher = new File(SystemUtil.getCsRoot(), "bin" + File.separator + "zentaria");
		// The new session is not waited for and shares this process's standard streams.
		new ProcessBuilder(launcher.getAbsolutePath(), path).inheritIO().start();
	}
}
