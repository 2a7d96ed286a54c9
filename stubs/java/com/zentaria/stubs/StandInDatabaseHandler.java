package com.zentaria.stubs;

import com.zentaria.systemutils.JsonMapParser;
import com.zentaria.util.interfaces.ClientDatabaseRequestHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Stand-in for the request-handler plug-in of the product's model database, which is not part of this library
 * (registered in META-INF/services). It keeps entries in memory: a request is a flat JSON object whose operation
 * (put, get or remove) works on the entry of its key; the answer holds the key and the entry's value. It reports
 * each request's progress once, and fails with a RuntimeException on a request that it cannot read.
 */
public class StandInDatabaseHandler implements ClientDatabaseRequestHandler {

	private final Map<String, String> entries = new ConcurrentHashMap<String, String>();
	private BiConsumer<String, String> progress;

	@Override
	public String handleDatabaseRequestJava(String requestID, String json) {
		Map<String, String> request = JsonMapParser.parse(json);
		String key = request.get("key");
		if (key == null) {
			throw new IllegalArgumentException("The request names no key: " + json);
		}
		Map<String, String> report = new LinkedHashMap<String, String>();
		report.put("operation", request.get("operation"));
		report.put("done", "1.0");
		progress.accept(requestID, JsonMapParser.toJson(report));
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("key", key);
		switch (String.valueOf(request.get("operation"))) {
		case "put":
			entries.put(key, request.get("value"));
			answer.put("value", request.get("value"));
			break;
		case "get":
			answer.put("value", entries.get(key));
			break;
		case "remove":
			answer.put("value", entries.remove(key));
			break;
		default:
			throw new IllegalArgumentException("Unknown operation: " + request.get("operation"));
		}
		return JsonMapParser.toJson(answer);
	}

	@Override
	public void initProgressCallbackJava(BiConsumer<String, String> callback) {
		this.progress = callback;
	}
}
