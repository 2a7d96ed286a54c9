/*
 * Sends a model id to the server as the only parameter of a MODEL_ID command.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

public class ModelIdCommand extends ClientBridgeCommand
{

  public ModelIdCommand(int id)
  {
    super(CommandType.MODEL_ID);
    addParameter("ModelID", id);
  }

}
