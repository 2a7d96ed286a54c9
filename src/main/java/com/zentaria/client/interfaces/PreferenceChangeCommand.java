package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput;

/**
 * Command to notify the server about a change in a client preference.
 */
public class PreferenceChangeCommand extends ClientBridgeCommand {

	/**
	 * props and values are passed as parallel arrays; the value at a given index belongs to the
	 * property at the same index.
	 */
	public PreferenceChangeCommand(CommandInput.CommandType type, boolean includeGuiEvents, String[] props, String[] values)  {
		super(type);

		addParameter("IncludeGUIEventsInAnswers", includeGuiEvents);
		addParameter("PrefChangeProps", props);
		addParameter("PrefChangeValues", values);
	}	

}
