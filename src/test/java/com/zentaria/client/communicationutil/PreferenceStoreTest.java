/*
 * Checks that the PreferenceStore singleton returns a stored value as a string. FlException is
 * thrown with exact messages when that value is read as a boolean or an unknown name is read, and
 * unknown names fail for array reads too.
 */
package com.zentaria.client.communicationutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.util.exceptions.FlException;

import org.junit.jupiter.api.Test;

class PreferenceStoreTest {

	@Test
	void unknownNamesAndNonBooleanValuesAreRefused() {
		PreferenceStore store = PreferenceStore.getInstance();
		store.putPreferences(new String[] { "store.size" }, new String[] { "12" });
		assertEquals("12", store.getString("store.size"));

		assertEquals("Property store.size cannot be converted to boolean",
				assertThrows(FlException.class, () -> store.getBoolean("store.size")).getMessage());
		assertEquals("No preference with the name store.none was found",
				assertThrows(FlException.class, () -> store.getString("store.none")).getMessage());
		assertThrows(FlException.class, () -> store.getStringArray("store.none"));
	}
}
