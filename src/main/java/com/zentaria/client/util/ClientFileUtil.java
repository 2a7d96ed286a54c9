package com.zentaria.client.util;

import com.zentaria.systemutils.SystemUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Opens files the way the client's desktop does, and plays sounds.
 */
public class ClientFileUtil {

	/**
	 * Opens the file with the program that the desktop has for it.
	 */
	public static void open(String path) throws IOException, InterruptedException {
		// The file is checked first, so a missing file gives FileNotFoundException whichever way
		// it would be opened.
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		// The Desktop API is used where the platform offers OPEN; otherwise a platform command
		// opens the file.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file);
			return;
		}
		String[] opener;
		switch (SystemUtil.Platform.current()) {
		case WINDOWS:
			// start takes its first quoted argument as a window title. The empty title keeps a
			// quoted path from being taken as the title.
			opener = new String[] { "cmd", "/c", "start", "", file.getAbsolutePath() };
			break;
		case MACOS:
			opener = new String[] { "open", file.getAbsolutePath() };
			break;
		default:
			opener = new String[] { "xdg-open", file.getAbsolutePath() };
		}
		// The call waits for the opener to finish; any non-zero exit becomes an IOException.
		int exitCode = new ProcessBuilder(opener).inheritIO().start().waitFor();
		if (exitCode != 0) {
			throw new IOException(opener[0] + " failed with exit code " + exitCode + " for " + path);
		}
	}

	/**
	 * Opens the folder, or the folder that holds the file, in the desktop's file browser.
	 */
	public static void openInFileBrowser(String path) throws IOException, InterruptedException {
		File file = new File(path);
		// The absolute form is needed because a bare name like "a.txt" has no parent of its own.
		open(file.isDirectory() ? path : file.getAbsoluteFile().getParent());
	}

	/**
	 * Plays a sound file to its end.
	 */
	public static void playSound(String path) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path)); Clip clip = AudioSystem.getClip()) {
			// The clip fires STOP when it plays to the end. Waiting on the latch keeps
			// try-with-resources from closing the clip early.
			CountDownLatch done = new CountDownLatch(1);
			// The listener is added before start, so the STOP event cannot be missed.
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) {
					done.countDown();
				}
			});
			clip.open(in);
			clip.start();
			done.await();
		}
	}
}
