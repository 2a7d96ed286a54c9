package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;
import com.zentaria.systemutils.JsonMapParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the service of an application server: an operation id and the operation's input. A value of the
 * input that is an {@link InputStream} travels as a binary attachment, tagged with its name.
 */
public class CommandRequest extends ClientBridgeCommand {

	/**
	 * Streams by tag in the order they were added. getAttachmentBlock closes each one once it
	 * reaches its end.
	 */
	private final Map<String, InputStream> streams = new LinkedHashMap<String, InputStream>();

	public CommandRequest(Map<String, ?> info, int operationId) {
		super(CommandType.REQUEST);
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		if (info != null) {
			for (Map.Entry<String, ?> entry : info.entrySet()) {
				// InputStream values are left out of the JSON input and sent as attachments under
				// their own key.
				if (entry.getValue() instanceof InputStream) {
					streams.put(entry.getKey(), (InputStream) entry.getValue());
					addAttachment(entry.getKey());
				} else {
					input.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// A null info still sends an input, as an empty JSON map.
		addParameter("input", JsonMapParser.toJson(input));
		addParameter("operationid", operationId);
	}

	/**
	 * Reads the next block of a stream; an empty block when the stream is done, which also closes it.
	 *
	 * @param blockSize the largest block to read
	 */
	@Override
	public byte[] getAttachmentBlock(String tag, int blockSize) {
		// The tag must be one added in the constructor; any other has no stream here.
		InputStream stream = streams.get(tag);
		try {
			// readNBytes returns fewer than blockSize bytes only at the end of the stream. The
			// next call then returns the empty block and closes the stream.
			byte[] block = stream.readNBytes(blockSize);
			if (block.length == 0) {
				stream.close();
			}
			return block;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
