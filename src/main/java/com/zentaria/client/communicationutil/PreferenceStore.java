package com.zentaria.client.communicationutil;

import com.zentaria.systemutils.StringListParser;
import com.zentaria.util.exceptions.FlException;

import java.util.HashMap;
import java.util.Map;

/**
 * A store of named preferences.
 * The shared instance is obtained by calling {@link PreferenceStore#getInstance}.
 * The preferences are stored by calling {@link PreferenceStore#putPreferences} and
 * accessed by calling {@link PreferenceStore#getBoolean}, {@link PreferenceStore#getString} or
 * {@link PreferenceStore#getStringArray}.
 */
public class PreferenceStore{
	/**
	 * Created on the first getInstance call and kept for the rest of the run.
	 */
	private static PreferenceStore preferenceStore;
	
	public static PreferenceStore getInstance(){	
		if(preferenceStore == null)
			preferenceStore = new PreferenceStore();

		return preferenceStore;
	}
	
	private PreferenceStore(){}
		
	/**
	 * Storing a name again overwrites its earlier value.
	 */
	private final Map<String, String> preferences = new HashMap<String, String>();
	
	/**
	 * Returns the value of the preference corresponding to the property name that
	 * is passed in as an argument. If no such preference is found, a 
	 * <code>FlException</code> is thrown.
	 * 
	 * @param prefName				the name of the preference whose value should be retrieved
	 * @return						the value of the preference
	 * @throws FlException			if no preference with the property name passed
	 * 								as argument is found
	 */
	public String getString(String prefName) {
		// A name stored with a null value counts as missing.
		String value = preferences.get(prefName);	
		if(value != null)
			return value;
		else{
			// The missing name follows "#" in the message key.
			throw new FlException("No_preference_with_the_name_X_was_found#" + prefName);
		}
	}


	/**
	 * Returns the value of the preference corresponding to the property name that
	 * is passed in as an argument. The value "on" is returned as <code>true</code>
	 * and "off" as <code>false</code>. If no such preference is found, or its value
	 * is neither, a <code>FlException</code> is thrown.
	 * This method is used to retrieve boolean preferences (switches). 
	 * 
	 * @param prefName			the name of the preference whose value should be retrieved
	 * @return					the value of the preference
	 * @throws FlException		if no preference with the property name passed
	 * 							as argument is found or it is not a boolean
	 */
	public boolean getBoolean(String prefName) {
		String s = getString(prefName);
		// The comparison is case-sensitive, so "On" or "true" throws.
		if ("on".equals(s)) {
			return true;
		} else if ("off".equals(s)) {
			return false;
		} else 	{
			throw new FlException("Property_X_cannot_be_converted_to_boolean#" + prefName);
		}
	}

	/**
	 * Returns the value of the preference corresponding to the property name that
	 * is passed in as an argument. The value is returned as a string array.
	 * If no such preference is found, a <code>FlException</code> is
	 * thrown.
	 * 
	 * @param prefName			the name of the preference whose value should be retrieved
	 * @return					the value of the preference
	 * @throws FlException		if no preference with the property name passed
	 * 							as argument is found
	 */
	public String[] getStringArray(String prefName) {
		// A missing name passes null to the parser. The exception is thrown only when the parser
		// returns null.
		String[] result = StringListParser.parse(preferences.get(prefName));
		if(result != null)
			return result;
		else{
			throw new FlException("No_preference_with_the_name_X_was_found#" + prefName);
		}
	}
	
	/**
	 * Stores preferences given in the first array with values given in the second
	 * array. The association between each preference name and its value is only
	 * kept throughout the instance's lifetime.
	 * 
	 * @param prefNames			the names of the preferences to store values for
	 * @param prefValues		the values to store for the preferences specified in 
	 * 							<code>prefNames</code>
	 */
	public void putPreferences(String[] prefNames, String[] prefValues) {
		// prefValues must be at least as long as prefNames. Otherwise the pairs before the short
		// index are stored and then an exception is thrown. Extra values are ignored, and for
		// duplicate names the last value wins.
		for(int i = 0; i < prefNames.length; i++) 
			preferences.put(prefNames[i], prefValues[i]);
	}  
}
