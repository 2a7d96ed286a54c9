/*
 * Holds a command's type and named parameters, every value stored as a string array. Each
 * addParameter overload converts its argument into such an array, with null giving an empty one.
 * toTable reads back the row encoding that the String[][] overload writes, and CommandAnswerParser
 * also uses it for two-dimensional fields. Adding a name again replaces its values but keeps its
 * first position in the order. The id and the four flags are plain state that other code sets and
 * reads.
 */
package com.zentaria.communication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * The type, id and parameters of a command to the server. Each parameter holds its values as strings, in the order
 * that they were added; a two-dimensional array is stored row by row, each row as its length followed by its values.
 */
public class CommandInput {

	public enum CommandType {
		ATTACHMENT,
		BLOCK,
		EVALUATION_RESULT,
		LOGIN,
		MAP_INPUT,
		MODEL_ID,
		NAMED,
		NONBLOCKING,
		PREFERENCES,
		PREPARE_CLOSE,
		PROGRESS,
		REQUEST,
		REQUEST_STATUS,
		RESET_MODEL,
		SHUTDOWN,
		SIMPLE,
		SYSTEM_INFO,
		TIMER_EVENT
	}

	private final CommandType commandType;
	/**
	 * A LinkedHashMap, so getParameterNames lists names in the order they were first added.
	 */
	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	private int commandID;
	private boolean waiting;
	private boolean blocking;
	private boolean renderer;
	private boolean dbNonBlocking;

	public CommandInput(CommandType commandType) {
		this.commandType = commandType;
	}

	public CommandType getCommandType() {
		return commandType;
	}

	public int getCommandID() {
		return commandID;
	}

	public void setCommandID(int commandID) {
		this.commandID = commandID;
	}

	public boolean isWaiting() {
		return waiting;
	}

	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	public boolean isBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	public boolean isRenderer() {
		return renderer;
	}

	public void setRenderer(boolean renderer) {
		this.renderer = renderer;
	}

	public boolean isDbNonBlocking() {
		return dbNonBlocking;
	}

	public void setDbNonBlocking(boolean dbNonBlocking) {
		this.dbNonBlocking = dbNonBlocking;
	}

	public String[] getParameterNames() {
		return parameters.keySet().toArray(new String[parameters.size()]);
	}

	/**
	 * Returns the stored array itself, or null for a name never added; changing the returned array
	 * changes the command.
	 */
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	public void addParameter(String name, String value) {
		// A null value becomes an empty array, not an array holding null.
		parameters.put(name, value == null ? new String[0] : new String[] { value });
	}

	public void addParameter(String name, String[] value) {
		// Copies the array, so later changes by the caller do not reach the command.
		parameters.put(name, value == null ? new String[0] : value.clone());
	}

	/**
	 * Each row is written as its length and then its cells, so {{"a","b"},{"c"}} becomes
	 * ["2","a","b","1","c"]. A null table gives an empty array, and a null row throws
	 * NullPointerException.
	 */
	public void addParameter(String name, String[][] value) {
		List<String> values = new ArrayList<String>();
		if (value != null) {
			for (String[] row : value) {
				values.add(String.valueOf(row.length));
				for (String cell : row) {
					values.add(cell);
				}
			}
		}
		parameters.put(name, values.toArray(new String[values.size()]));
	}

	public void addParameter(String name, int value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, long value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, boolean value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, int[] value) {
		// The lambda is called only for indexes below the length, so a null array is never
		// dereferenced and gives an empty parameter.
		putEach(name, value == null ? 0 : value.length, i -> String.valueOf(value[i]));
	}

	public void addParameter(String name, double[] value) {
		putEach(name, value == null ? 0 : value.length, i -> String.valueOf(value[i]));
	}

	public void addParameter(String name, boolean[] value) {
		putEach(name, value == null ? 0 : value.length, i -> String.valueOf(value[i]));
	}

	/**
	 * Turns each cell into "true" or "false" and reuses the row encoding, so {{true},{false,true}}
	 * becomes ["1","true","2","false","true"].
	 */
	public void addParameter(String name, boolean[][] value) {
		String[][] rows = null;
		if (value != null) {
			rows = new String[value.length][];
			for (int i = 0; i < value.length; i++) {
				rows[i] = new String[value[i].length];
				for (int j = 0; j < value[i].length; j++) {
					rows[i][j] = String.valueOf(value[i][j]);
				}
			}
		}
		addParameter(name, rows);
	}

	/**
	 * Reads back the rows of a two-dimensional array from its values.
	 */
	public static String[][] toTable(String[] values) {
		// Reverses the row encoding: ["2","a","b","1","c"] yields rows {a,b} and {c}, and an empty
		// array yields no rows. A count running past the end pads the last row with nulls, as
		// copyOfRange does, and a count that is not a number throws NumberFormatException.
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < values.length;) {
			int length = Integer.parseInt(values[i++]);
			rows.add(Arrays.copyOfRange(values, i, i + length));
			i += length;
		}
		return rows.toArray(new String[rows.size()][]);
	}

	private void putEach(String name, int length, IntFunction<String> value) {
		String[] values = new String[length];
		for (int i = 0; i < length; i++) {
			values[i] = value.apply(i);
		}
		parameters.put(name, values);
	}
}
