package com.zentaria.communication;

import com.zentaria.communication.ndata.NCadOperation;
import com.zentaria.communication.ndata.NConflict;
import com.zentaria.communication.ndata.NDatabaseRequest;
import com.zentaria.communication.ndata.NException;
import com.zentaria.communication.ndata.NFileTransfer;
import com.zentaria.communication.ndata.NServerLockedInfo;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * An answer of the server to a command, or a request that the server sends on its own. The fields are filled by
 * name from the answer text; binary attachments arrive block by block through {@link #storeBinaryData}.
 */
public class CommandAnswer {

	/**
	 * The parser does not read this value; getServerAnswer derives it from serverLockedInfo and
	 * conflicts.
	 */
	public enum ServerAnswer {
		OK,
		CONFLICT,
		SERVER_LOCKED
	}

	public enum ServiceAnswer {
		ok,
		fail,
		permissiondenied
	}

	/**
	 * Nested classes are filled by field name, like CommandAnswer, and need their public
	 * no-argument constructors.
	 */
	public static class LicenseExpired {
		public NException exception;
		public String link;
	}

	public static class SystemProperties {
		public String[] nameValuePairs;
	}

	public static class PreferenceChange {
		public String[] props;
		public String[] values;
	}

	public static class Preferences {
		public String[] prefs;
		public boolean writeMarkerFile;
	}

	public String sessionToken;
	public String userName;
	public boolean isGraphicsServer;
	public NException exception;
	public LicenseExpired licenseExpired;
	public List<NConflict> conflicts;
	public NServerLockedInfo serverLockedInfo;
	public ServiceAnswer serviceAnswer;
	public String jsonmap;
	public NFileTransfer fileTransfer;
	public NCadOperation cadOperation;
	public NDatabaseRequest databaseRequest;
	public SystemProperties systemProperties;
	public PreferenceChange preferenceChange;
	public Preferences preferences;

	/**
	 * Targets are set while the text is parsed. Block buffers live only until an empty block ends
	 * their attachment.
	 */
	private final Map<Integer, Consumer<byte[]>> attachmentTargets = new HashMap<Integer, Consumer<byte[]>>();
	private final Map<Integer, ByteArrayOutputStream> attachments = new HashMap<Integer, ByteArrayOutputStream>();

	public String getSessionToken() {
		return sessionToken;
	}

	public String getUserName() {
		return userName;
	}

	public NException getException() {
		return exception;
	}

	public ServerAnswer getServerAnswer() {
		// A locked server takes precedence over conflicts. A null or empty conflict list means OK.
		if (serverLockedInfo != null) {
			return ServerAnswer.SERVER_LOCKED;
		}
		return conflicts != null && !conflicts.isEmpty() ? ServerAnswer.CONFLICT : ServerAnswer.OK;
	}

	/**
	 * Names where the bytes of an attachment go once all its blocks have arrived.
	 */
	public void setAttachmentTarget(int attachmentNumber, Consumer<byte[]> target) {
		attachmentTargets.put(attachmentNumber, target);
	}

	/**
	 * Stores a block of an attachment; an empty block ends the attachment.
	 */
	public synchronized void storeBinaryData(int attachmentNumber, byte[] block) {
		// The first block of a number creates its buffer. If the first block is empty, the target
		// receives a zero-length array.
		ByteArrayOutputStream data = attachments.computeIfAbsent(attachmentNumber, n -> new ByteArrayOutputStream());
		if (block.length > 0) {
			data.write(block, 0, block.length);
			return;
		}
		// Removing the buffer means a later block with the same number starts a new attachment.
		// Without a target, the collected bytes are dropped.
		attachments.remove(attachmentNumber);
		Consumer<byte[]> target = attachmentTargets.get(attachmentNumber);
		if (target != null) {
			target.accept(data.toByteArray());
		}
	}
}
