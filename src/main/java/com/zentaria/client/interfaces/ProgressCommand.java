/*
 * Reports progress for a request id as a JSON string in a PROGRESS command, sent on the DB
 * nonblocking channel.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

public class ProgressCommand extends ClientBridgeCommand
{

  public ProgressCommand(String requestId, String message)
  {
    super(CommandType.PROGRESS);
    addParameter("requestID", requestId);
    addParameter("jsonProgress", message);
  }

  public Channel getLogicalCommunicationChannel() {
    return Channel.DBNONBLOCKING;
  }

}
