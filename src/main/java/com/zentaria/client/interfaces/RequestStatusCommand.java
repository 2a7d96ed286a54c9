/*
 * Asks for the status of one request id through a REQUEST_STATUS command on the DB nonblocking
 * channel.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

public class RequestStatusCommand extends ClientBridgeCommand
{
  public RequestStatusCommand(String requestId)
  {
    super(CommandType.REQUEST_STATUS);
    addParameter("requestID", requestId);
  }

  @Override
  public Channel getLogicalCommunicationChannel() {
    return Channel.DBNONBLOCKING;
  }

}
