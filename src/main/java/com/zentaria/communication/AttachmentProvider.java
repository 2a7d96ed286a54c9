package com.zentaria.communication;

/**
 * Provides the binary attachments of a command, block by block.
 */
public interface AttachmentProvider {

	public String[] getAttachmentTags();

	/**
	 * Returns at most blockSize bytes. CommandRequest returns an empty block at the end.
	 */
	public byte[] getAttachmentBlock(String tag, int blockSize);
}
