/*
 * Lets an action accept an Overrider that supplies replacement behavior and a level.
 */
package com.zentaria.client.interfaces;

public interface OverridableAction {
	public interface Overrider {
		void runOverride();
		int getOverrideLevel();
	}
	
	public void setOverrider(Overrider overrider);
}
