package com.zentaria.stubs;

import com.zentaria.communication.CommandInput;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Part of the computing server's stand-in: a command as the server receives it, read from the XML that
 * toCommandString writes, or from the CommandInput of a client in the same process.
 */
public class ReceivedCommand {

	public final String type;
	public final int id;
	public final String channel;
	public final boolean waiting;
	public final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	public final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();

	private ReceivedCommand(String type, int id, String channel, boolean waiting) {
		this.type = type;
		this.id = id;
		this.channel = channel;
		this.waiting = waiting;
	}

	public static ReceivedCommand parse(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
		ReceivedCommand command = new ReceivedCommand(root.getAttribute("type"), Integer.parseInt(root.getAttribute("commandID")),
				root.getAttribute("channel"), Boolean.parseBoolean(root.getAttribute("waiting")));
		for (Node p = root.getFirstChild(); p != null; p = p.getNextSibling()) {
			if (p instanceof Element) {
				List<String> values = new ArrayList<String>();
				for (Node v = p.getFirstChild(); v != null; v = v.getNextSibling()) {
					if (v instanceof Element) {
						values.add(v.getTextContent());
					}
				}
				command.parameters.put(p.getNodeName(), values.toArray(new String[values.size()]));
			}
		}
		return command;
	}

	public static ReceivedCommand of(CommandInput input) {
		String channel = input.isBlocking() ? "blocking" : input.isRenderer() ? "renderer"
				: input.isDbNonBlocking() ? "dbnonblocking" : "nonblocking";
		ReceivedCommand command = new ReceivedCommand(input.getCommandType().name(), input.getCommandID(), channel,
				input.isWaiting());
		for (String name : input.getParameterNames()) {
			command.parameters.put(name, input.getParameterValues(name));
		}
		return command;
	}

	/**
	 * @return the first value of the parameter, or null
	 */
	public String get(String name) {
		String[] values = parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type + " #" + id + " (" + channel + ")");
		for (Map.Entry<String, String[]> p : parameters.entrySet()) {
			String values = Arrays.toString(p.getValue());
			sb.append(' ').append(p.getKey()).append('=').append(values.length() > 200 ? values.substring(0, 200) + "..." : values);
		}
		for (Map.Entry<String, byte[]> a : attachments.entrySet()) {
			sb.append(" attachment ").append(a.getKey()).append(" (").append(a.getValue().length).append(" bytes)");
		}
		return sb.toString();
	}
}
