/*
 * Sends a name in a NAMED command. IsDefault is added only when true, so passing false is the same
 * as the one-argument constructor.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

public class NamedCommand extends ClientBridgeCommand {

	public NamedCommand(String name) {
		super(CommandType.NAMED);
		addParameter("Name", name);
	}

	public NamedCommand(String name, boolean isDefault) {
		super(CommandType.NAMED);
		addParameter("Name", name);

		if (isDefault) {
			addParameter("IsDefault", true);
		}
	}
}
