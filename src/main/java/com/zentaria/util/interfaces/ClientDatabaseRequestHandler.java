package com.zentaria.util.interfaces;

import java.util.function.BiConsumer;

/**
 * Answers the database requests of the server; a plug-in.
 */
public interface ClientDatabaseRequestHandler {

	/**
	 * @return the answer, as JSON
	 */
	public String handleDatabaseRequestJava(String requestID, String json);

	/**
	 * @param callback takes the request id and the progress, as JSON
	 */
	public void initProgressCallbackJava(BiConsumer<String, String> callback);
}
