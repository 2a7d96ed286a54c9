/*
 * Builds a NONBLOCKING command with no parameters, which always goes on the nonblocking channel.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

public class NonblockingCommand extends ClientBridgeCommand
{
  public NonblockingCommand()
  {
    super(CommandType.NONBLOCKING);
  }

  @Override
  public Channel getLogicalCommunicationChannel() {
    return Channel.NONBLOCKING;
  }
}
