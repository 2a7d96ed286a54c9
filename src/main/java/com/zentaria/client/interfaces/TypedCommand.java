/*
 * Parameterless command whose type the caller chooses at construction.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput;

public class TypedCommand extends ClientBridgeCommand {

	public TypedCommand(CommandInput.CommandType type) {
		super(type);
	}

}
