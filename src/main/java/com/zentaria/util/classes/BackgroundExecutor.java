package com.zentaria.util.classes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs on a shared pool of daemon threads.
 */
public class BackgroundExecutor {

	/**
	 * New threads are made as needed and idle ones are reused. Daemon threads do not keep the JVM
	 * running.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(job -> {
		Thread thread = new Thread(job, "BackgroundExecutor");
		thread.setDaemon(true);
		return thread;
	});

	public static void execute(Runnable job) {
		POOL.execute(job);
	}
}
