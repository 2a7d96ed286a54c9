package com.zentaria.util.classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

/**
 * Reads the output of a process, a line at a time, and hands each line to a listener.
 */
public class ProcessRunner {

	public interface OutputListener {
		void out(String line);
	}

	private final Process process;
	private final Thread reader;

	public ProcessRunner(Process process, OutputListener listener) {
		this.process = process;
		// Reading starts at once, so the output is drained and the process cannot stall on a full
		// pipe. The listener runs on this thread.
		this.reader = new Thread(() -> {
			// Decoded with the platform's default charset.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					listener.out(line);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, "ProcessRunner");
		reader.setDaemon(true);
		reader.start();
	}

	public void kill() {
		process.destroyForcibly();
	}

	/**
	 * Waits for the process to end and for its output to be read.
	 *
	 * @return the exit code of the process
	 */
	public int getExitCode() throws InterruptedException {
		int exitCode = process.waitFor();
		// Joining after waitFor makes sure every line reached the listener before the code is
		// returned.
		reader.join();
		return exitCode;
	}
}
