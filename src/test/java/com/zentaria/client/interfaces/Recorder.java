/*
 * Test double for the client's answer, blocking and exception handler interfaces. It turns
 * callbacks into entries on two queues: answers, lock info, conflict lists, renderer traffic and
 * licence expiries go to events, while both exception callbacks go to errors. Tests read events
 * with next and poll errors directly. Connection, event-data, server-command and block callbacks
 * are ignored, and queued commands run at once on the calling thread.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NConflict;
import com.zentaria.communication.ndata.NServerLockedInfo;
import com.zentaria.util.renderer.RendererEvent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client program's handlers that record what reaches them: answers, errors, licence, conflict, lock and renderer
 * events.
 */
public class Recorder implements CommandAnswerHandler, CommandBlocker, ExceptionHandler {

	/**
	 * The queue is unbounded and thread-safe, so client threads can add entries while a test
	 * thread waits. Entries keep their arrival order.
	 */
	public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	public final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();

	public <T> T next(Class<T> type) throws InterruptedException {
		// Each poll waits up to 20 seconds. Entries of other types are taken and dropped, so later
		// calls cannot see them. If one wait ends empty the result is null: asking for byte[] when
		// only a CommandAnswer arrives gives null after about 20 s.
		for (Object event = events.poll(20, TimeUnit.SECONDS); event != null; event = events.poll(20, TimeUnit.SECONDS)) {
			if (type.isInstance(event)) {
				return type.cast(event);
			}
		}
		return null;
	}

	@Override
	public void queueCommandAnswer(CommandAnswer commandAnswer) {
		events.add(commandAnswer);
	}

	@Override
	public void handleConnection(CommandAnswer commandAnswer) {
	}

	@Override
	public void handleEventData(CommandAnswer commandAnswer, boolean isCall) {
	}

	@Override
	public void handleServerCommand(CommandAnswer commandAnswer) {
	}

	@Override
	public void handleServerLocked(ClientBridgeCommand command, NServerLockedInfo info, boolean isLocked) {
		events.add(info);
	}

	@Override
	public void handleConflict(List<NConflict> conflicts) {
		events.add(conflicts);
	}

	@Override
	public void handleRendererEventType(int eventType, byte[] attachment) {
		// Licence expiries use the same two-element Object[] shape, so next(Object[].class)
		// returns whichever of the two arrived first.
		events.add(new Object[] { eventType, attachment });
	}

	@Override
	public void handleRendererDataBlock(byte[] block) {
		events.add(block);
	}

	@Override
	public void handleRendererEvent(RendererEvent evt) {
		events.add(evt);
	}

	@Override
	public void block(ClientBridgeCommand cmd, boolean on) {
	}

	@Override
	public void runQueuedCommand(Runnable job) {
		job.run();
	}

	@Override
	public void handleLicenseExpired(Throwable ex, String loginName) {
		events.add(new Object[] { ex, loginName });
	}

	@Override
	public void handleException(Throwable ex) {
		errors.add(ex);
	}

	@Override
	public void handleFatalCommunicationException(Throwable ex) {
		errors.add(ex);
	}
}
