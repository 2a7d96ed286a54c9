/*
 * Value of CommandAnswer.databaseRequest: a request id and JSON data as text.
 */
package com.zentaria.communication.ndata;

public class NDatabaseRequest {
	public String requestID;
	public String jsonData;
}
