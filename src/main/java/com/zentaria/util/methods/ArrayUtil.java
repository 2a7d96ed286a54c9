/*
 * Copies bytes from index from, inclusive, to index to, exclusive, as Arrays.copyOfRange does.
 */
package com.zentaria.util.methods;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtil {

	public static byte[] copyOfRange(byte[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}
}
