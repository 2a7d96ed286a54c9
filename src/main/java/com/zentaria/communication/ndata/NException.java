package com.zentaria.communication.ndata;

import java.util.List;

/**
 * An exception on the server, as it travels to the client.
 */
public class NException {
	/**
	 * cause and suppressedExceptions are parsed recursively; the chain ends at a null cause.
	 */
	public NException cause;
	public boolean zentariaError;
	public String messageResource;
	public List<NExceptionMessage> messageList;
	public boolean forceClose;
	public String serverFlExceptionClass;
	public String messageUrl;
	public List<NApplicationMethodError> applicationMethodErrors;
	public boolean outOfMemory;
	public String message;
	public boolean hasLogFile;
	public List<NException> suppressedExceptions;
	/** The server's stack, one frame a line: class, method, file and line number separated by '#'. */
	public String[] stackTrace;

	/**
	 * Each frame is split into four fields. With limit -1 an empty file field survives and becomes
	 * null: "a.B#run##-1" gives class a.B, method run, no file, line -1. Fewer than four fields
	 * throw. A null stackTrace gives an empty array.
	 */
	public StackTraceElement[] getStackTrace() {
		StackTraceElement[] elements = new StackTraceElement[stackTrace == null ? 0 : stackTrace.length];
		for (int i = 0; i < elements.length; i++) {
			String[] frame = stackTrace[i].split("#", -1);
			elements[i] = new StackTraceElement(frame[0], frame[1], frame[2].isEmpty() ? null : frame[2],
					Integer.parseInt(frame[3]));
		}
		return elements;
	}
}
