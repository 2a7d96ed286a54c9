/*
 * Item of NException.messageList; parameterPairs is read row by row through CommandInput.toTable.
 */
package com.zentaria.communication.ndata;

public class NExceptionMessage {
	public String message;
	public String[][] parameterPairs;
}
