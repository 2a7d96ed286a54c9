/*
 * Hands each NDatabaseRequest to a plugin handler and always sends back a RequestStatusCommand
 * with the request ID, carrying either the JSON answer or an error message. The handler is looked
 * up once and kept in a static field shared by all instances.
 */
package com.zentaria.client.communicationutil;

import com.zentaria.client.interfaces.ClientSession;
import com.zentaria.client.interfaces.ProgressCommand;
import com.zentaria.client.interfaces.RequestStatusCommand;
import com.zentaria.communication.ndata.NDatabaseRequest;
import com.zentaria.util.interfaces.ClientDatabaseRequestHandler;
import com.zentaria.util.logger.FlLogger;
import com.zentaria.util.methods.PluginUtil;

import java.util.function.BiConsumer;

/**
 * Delegates a request from the server to the request handler plugin and sends the 
 * response back to the server.
 */
public class DatabaseRequestHandler {
	
	/**
	 * Must be set before handleRequest; used for both answers and progress messages.
	 */
	private ClientSession runner;
	// shared handler instance, created on first use
	private static ClientDatabaseRequestHandler handler;
	
	public void setClient(ClientSession client) {
		this.runner = client;
	}
	
	public void handleRequest(NDatabaseRequest request) {
		
		// Prepare answer with request ID 
		String requestID = request.requestID;
		RequestStatusCommand response = new RequestStatusCommand(requestID);

		// Generate answer
		try {
			// RuntimeExceptions, including the IllegalStateException from a missing plugin, are
			// turned into an Error parameter so a reply is still sent.
			String jsonAnswer = getHandler().handleDatabaseRequestJava(requestID, request.jsonData);
			response.addParameter("jsonAnswer", jsonAnswer);
		} catch (RuntimeException e)  {
			FlLogger.error("Internal error. Exception in request handler.", new Object[] { e });
			response.addParameter("Error", e.getMessage());
		}
			
		// Send answer
		runner.run(response);
	}
	
	/**
	 * Each progress report becomes a ProgressCommand sent through runner.
	 */
	private BiConsumer<String, String> progressCallback() {
		return (requestID, jsonObject) -> {
			ProgressCommand progress = new ProgressCommand(requestID, jsonObject);
			runner.run(progress);
		};
	}
	
	private ClientDatabaseRequestHandler getHandler() {
		if (handler == null) {
			handler = (ClientDatabaseRequestHandler) PluginUtil.getPlugin("com.zentaria.client.clientdatabaserequesthandler",
					ClientDatabaseRequestHandler.class);
			if (handler == null)
				throw new IllegalStateException("Internal error. No client database request handler instance found.");
			
			// The callback is bound to the runner of the instance that first creates the handler,
			// so progress from every later request goes through that runner.
			handler.initProgressCallbackJava(progressCallback());
		}
		return handler;
	}
	
}
