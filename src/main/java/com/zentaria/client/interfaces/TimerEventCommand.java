/*
 * TIMER_EVENT command sending a model id and the name of the timer event.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput;

public class TimerEventCommand extends ClientBridgeCommand {
	
	public TimerEventCommand(int modelId, String event) {
		super(CommandInput.CommandType.TIMER_EVENT);
		addParameter("ModelId", modelId);
		addParameter("TimerEvent", event);
	}	
}
