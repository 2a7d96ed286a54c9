package com.zentaria.client.communicationutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.util.exceptions.FlException;

import org.junit.jupiter.api.Test;

class PreferenceStoreTest {

	@Test
	void unknownNamesAndNonBooleanValuesAreRefusedAndListsParsed() {
		PreferenceStore store = PreferenceStore.getInstance();
		store.putPreferences(new String[] { "store.switch", "store.size", "store.list" },
				new String[] { "on", "12", "a, \"b,c\",\"say \"\"hi\"\"\"" });
		assertEquals(true, store.getBoolean("store.switch"));
		assertEquals("12", store.getString("store.size"));
		assertArrayEquals(new String[] { "a", "b,c", "say \"hi\"" }, store.getStringArray("store.list"));

		assertEquals("Property store.size cannot be converted to boolean",
				assertThrows(FlException.class, () -> store.getBoolean("store.size")).getMessage());
		assertEquals("No preference with the name store.none was found",
				assertThrows(FlException.class, () -> store.getString("store.none")).getMessage());
		assertThrows(FlException.class, () -> store.getStringArray("store.none"));
	}
}
