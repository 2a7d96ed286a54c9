/*
 * Server command of type SIMPLE with no parameters.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput;

public class SimpleCommand extends ClientBridgeCommand {

	public SimpleCommand() {
		super(CommandInput.CommandType.SIMPLE);
	}
}
