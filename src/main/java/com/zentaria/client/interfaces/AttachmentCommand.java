package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

/**
 * Sent on the nonblocking channel, so it queues behind other nonblocking commands.
 */
public class AttachmentCommand extends ClientBridgeCommand
{

  private byte[] attachment;

  public AttachmentCommand()
  {
    super(CommandType.ATTACHMENT);
  }

  public void setAttachment(byte[] attachment)
  {
    this.attachment = attachment;
  }

  /**
   * @return The communication channel to be used for this message.
   */
  public Channel getLogicalCommunicationChannel()
  {
    return Channel.NONBLOCKING;
  }

  /**
   * Returns the attachment and replaces it with an empty block, so the
   * attachment is only delivered once.
   *
   * @param tag The tag of the requested attachment.
   * @param blockSize The largest block that the client will take.
   * @return The attachment bytes; an empty block on later calls.
   */
  public byte[] getAttachmentBlock(String tag, int blockSize)
  {

    byte[] block = attachment;
    // Replaced with an empty array rather than null, so later calls return a zero-length block.
    attachment = new byte[0];
    return block;
  }

}
