/*
 * Builds a PREPARE_CLOSE command with no parameters, sent first when closeConnection runs.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

public class PrepareCloseCommand extends ClientBridgeCommand
{

  public PrepareCloseCommand()
  {
    super(CommandType.PREPARE_CLOSE);
  }

}
