package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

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
   * @param channelName The name of the requested block.
   * @param pieceIndex The index of the requested piece.
   * @return The attachment bytes; an empty block on later calls.
   */
  public byte[] getAttachmentBlock(String channelName, int pieceIndex)
  {

    byte[] block = attachment;
    attachment = new byte[0];
    return block;
  }

}
