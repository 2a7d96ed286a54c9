/*
 * Server command of type BLOCK carrying one boolean parameter named Block.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput;

public class BlockCommand extends ClientBridgeCommand {
	
	public BlockCommand(boolean block) {
		super(CommandInput.CommandType.BLOCK);
		addParameter("Block", block);
	}

}
