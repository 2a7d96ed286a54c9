package com.zentaria.client.interfaces;

import com.zentaria.client.util.OptionalCallback;
import com.zentaria.client.util.OptionalRunPair;
import com.zentaria.communication.AttachmentProvider;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.CommandInput;
import com.zentaria.util.classes.CsXMLWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a command to the server.
 */
public abstract class ClientBridgeCommand implements AttachmentProvider {
	
	/**
	 * Run at most once, by commandProcessed, after the command's answer is handled.
	 */
	public interface ProcessedCallback {
		public void processed();
	}

	/**
	 * Invoked when commandIsSendable refuses a command whose send deadline has passed.
	 */
	public interface ErrorCallback {
		public void onError();
	}

	/**
	 * Enumeration representing the communication channel that a command should travel from.
	 */
	public enum Channel {
		/**
		 * Use the blocking command channel
		 */
		BLOCKING,
		/**
		 * Use the non-blocking command channel
		 */
		NONBLOCKING,
		/**
		 * Use the render command channel
		 */
		RENDERER,
		/**
		 * Use the database non-blocking channel
		 */
		DBNONBLOCKING
	}

	/**
	 * Shared by all subclasses, so IDs are unique within the JVM and start at 1.
	 */
	private static AtomicInteger commandCounter = new AtomicInteger(0);
	private final CommandInput input;
	private CommandAnswer answer;	
	private List<String> attachments;
	/**
	 * Stays 0 unless a subclass assigns it.
	 */
	protected int messageMergeId = 0;
	/**
	 * Volatile because it is set and read through separate package-level calls. Defaults to 0
	 * until setSendDeadline is called.
	 */
	private volatile long sendDeadline;
	private boolean errorBlocksSend;
	private ErrorCallback errorAction;
	private ProcessedCallback processedAction;
	
	protected static final String desktopTag = "DesktopTag";		
		
	/**
	 * Each construction takes the next counter value, so IDs follow creation order.
	 */
	protected ClientBridgeCommand(CommandInput.CommandType type) {
		input = new CommandInput(type);
		input.setCommandID(commandCounter.incrementAndGet());
	}

	public void addParameter(String name, String value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, String[] value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, String[][] value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, int value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, long value) {
		input.addParameter(name, value);
	}	

	public void addParameter(String name, int[] value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, double[] value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, boolean value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, boolean[] value) {
		input.addParameter(name, value);
	}

	public void addParameter(String name, boolean[][] value) {
		input.addParameter(name, value);
	}

	/**
	 * The list is created on first use, so commands without attachments keep it null.
	 */
	public void addAttachment(String tag) {
		if (attachments == null) {
			attachments = new ArrayList<>();				
		}
		attachments.add(tag);		
	}

	public int getCommandID() {
		return input.getCommandID();
	}

	/**
	 * Channel flags are recomputed from the subclass override on every call. This keeps the input
	 * consistent with getLogicalCommunicationChannel.
	 */
	public CommandInput getCommandInput() {
		input.setBlocking(isBlocking());
		input.setRenderer(getLogicalCommunicationChannel() == Channel.RENDERER);
		input.setDbNonBlocking(getLogicalCommunicationChannel() == Channel.DBNONBLOCKING);
		return input;
	}
	
	void setSendDeadline(long sendDeadline) {
		this.sendDeadline = sendDeadline;
	}
	
	void setWaitingFlag(boolean wait) {
		this.input.setWaiting(wait);
	}	

	@Override
	public String toString() {
		return toCommandString();
	}

	/**
	 * Produces a ZENTARIA root element whose attributes describe the command. Under it comes one
	 * section per parameter, holding one "string" element per value.
	 */
	public String toCommandString() {
		StringWriter xmlrep = new StringWriter();
		BufferedWriter osw = new BufferedWriter(xmlrep);

		CsXMLWriter writer = new CsXMLWriter(osw);

		String name = "ZENTARIA";
		
		// The fixed English locale keeps channel names stable under any default locale, e.g.
		// DBNONBLOCKING becomes "dbnonblocking".
		writer.startSection(name, "type", getCommandType().name(),
										  "commandID", String.valueOf(getCommandID()), 
						                  "blocking", String.valueOf(isBlocking()),
										  "channel", getLogicalCommunicationChannel().name().toLowerCase(Locale.ENGLISH),
										  "waiting", String.valueOf(input.isWaiting()), 
			                              "attachments", String.valueOf(getAttachmentTags().length));

		String[] names = input.getParameterNames();
		for (String pname : names) {
			String[] values = input.getParameterValues(pname);

			// A parameter with no values is still written, as an empty section.
			if (values.length != 0) {
				writer.startSection(pname);
				for (String val : values)
					writer.writeElement("string", val);
				writer.endSection(pname);
			} else {
				writer.emptySection(pname);
			}
		}

		writer.endSection(name);
		// Without the flush, buffered output would be missing from the returned string.
		try {
			osw.flush();
		} catch (IOException e) {
			// Should never happen on a StringWriter.
			throw new IllegalStateException(e);
		}

		return xmlrep.toString();
	}

	public CommandInput.CommandType getCommandType() {
		return input.getCommandType();
	}

	/**
	 * @return the result of running this command.
	 */
	public CommandAnswer getAnswer() {
		return this.answer;
	}

	public void setAnswer(CommandAnswer answer) {
		this.answer = answer;
	}
	
	/**
	 * The callback is cleared after it runs, so repeated calls fire it only once.
	 */
	public void commandProcessed() {
		if (processedAction != null) {
			processedAction.processed();
			processedAction = null;
		}
	}
	
	/**
	 * Once set, the flag is never cleared. Until a deadline is set it is 0, so any send time above
	 * 0 is refused.
	 */
	public void noSendAfterError(ErrorCallback action) {
		errorBlocksSend = true;
		errorAction = action;
	}
	
	public void setAfterProcessedAction(ProcessedCallback action) {
		this.processedAction = action;
	}

	/**
	 * The dispose check comes first, so a command ignored after dispose is refused without firing
	 * the error callback.
	 */
	public boolean commandIsSendable(boolean disposed, long sendTime) {
		if (disposed && ignoreAfterDispose()) {
			return false;
		}
		// A send time equal to the deadline is still allowed. The command is refused even when no
		// error callback is set.
		if (errorBlocksSend && sendTime > sendDeadline) {
			if (errorAction != null)
				try {
					errorAction.onError();					
				} catch (Throwable e) {
					// Failures in the error callback are ignored.
				}			
			return false;
		}
		return true;
	}

	/**
	 * @return true if the command is blocking, otherwise false.
	 */
	public final boolean isBlocking() {
		// Only the BLOCKING channel counts as blocking.
		if (getLogicalCommunicationChannel() == Channel.BLOCKING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return the logical communication channel that this command travels from to the server
	 */
	public Channel getLogicalCommunicationChannel() {
		return Channel.BLOCKING;
	}

	/**
	 * @return true if this command is an API command, false otherwise
	 */
	public boolean isAPICommand() {
		return false;
	}	

	/**
	 * Returns the tags of all binary attachments of this command, or empty array if none.
	 * 
	 * @return The attachment tags as an array
	 */
	public String[] getAttachmentTags() {					
		// A new array is returned on every call, so callers may change it freely.
		return attachments == null ? new String[0] : attachments.toArray(new String[attachments.size()]);
	}

	/**
	 * Gets a block (part) of a binary attachment.
	 * 
	 * <p>
	 * Commands having attachments must have their own implementation of this.
	 * 
	 * @param tag
	 *            The tag of the binary that the client wants to read
	 * @param blockSize
	 *            The largest block that the client will take
	 * @return the array of bytes that will be used to write the block
	 *
	 */
	public byte[] getAttachmentBlock(String tag, int blockSize) {
		throw new UnsupportedOperationException("Commands having attachments must override this method.");
	}		
	
	/**
	 * @return true if this command should be ignored after the client starts
	 * shutting down.
	 */
	public boolean ignoreAfterDispose() {
		return false;
	}
	
	public boolean closesConnection() {
		return false;
	}

	/**
	 * Returns the callback used while the server is busy; commands may override it.
	 */
	public OptionalRunPair getServerBusyCallback() {
		return OptionalRunPair.NONE;
	}

	/**
	 * Returns the callback used to unlock the server; commands may override it.
	 */
	public OptionalCallback getUnlockServerCallback() {
		return OptionalCallback.NONE;
	}
	
	public int getMessageMergeId() {
		return messageMergeId;
	}
}
