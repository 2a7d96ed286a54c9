/*
 * Sends a map of input values as a MAP_INPUT command, turned into a JSON string under the
 * parameter input.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;
import com.zentaria.systemutils.JsonMapParser;

import java.util.Map;

public class MapInputCommand extends ClientBridgeCommand
{
  public MapInputCommand(Map<String, Object> content)
  {
    super(CommandType.MAP_INPUT);
    addParameter("input", JsonMapParser.toJson(content));
  }
}
