package com.zentaria.stubs;

import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.CommandInput;
import com.zentaria.util.classes.CsXMLWriter;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Part of the computing server's stand-in: writes an answer in the text that CommandAnswerParser reads, one section
 * for each public field that is set. The bytes of a byte array go to the answer's attachments.
 */
public class AnswerWriter {

	public static String write(CommandAnswer answer, List<byte[]> attachments) {
		StringWriter text = new StringWriter();
		CsXMLWriter xml = new CsXMLWriter(text);
		xml.startSection("ANSWER");
		writeFields(xml, answer, attachments);
		xml.endSection("ANSWER");
		return text.toString();
	}

	private static void writeFields(CsXMLWriter xml, Object object, List<byte[]> attachments) {
		for (Field field : object.getClass().getFields()) {
			try {
				Object value = field.get(object);
				if (value != null && !Modifier.isStatic(field.getModifiers())) {
					writeValue(xml, field.getName(), value, attachments);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void writeValue(CsXMLWriter xml, String name, Object value, List<byte[]> attachments) {
		if (value instanceof byte[]) {
			xml.startSection(name, "attachment", String.valueOf(attachments.size()));
			xml.endSection(name);
			attachments.add((byte[]) value);
		} else if (value instanceof String[][]) {
			CommandInput table = new CommandInput(null);
			table.addParameter(name, (String[][]) value);
			writeStrings(xml, name, table.getParameterValues(name));
		} else if (value.getClass().isArray()) {
			String[] values = new String[Array.getLength(value)];
			for (int i = 0; i < values.length; i++) {
				values[i] = Array.get(value, i) == null ? null : String.valueOf(Array.get(value, i));
			}
			writeStrings(xml, name, values);
		} else if (value instanceof List) {
			xml.startSection(name);
			for (Object item : (List<?>) value) {
				writeValue(xml, "item", item, attachments);
			}
			xml.endSection(name);
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
			writeStrings(xml, name, new String[] { value.toString() });
		} else {
			if (value.getClass().getEnclosingClass() == null) {
				xml.startSection(name, "class", value.getClass().getSimpleName());
			} else {
				xml.startSection(name);
			}
			writeFields(xml, value, attachments);
			xml.endSection(name);
		}
	}

	private static void writeStrings(CsXMLWriter xml, String name, String[] values) {
		if (values.length == 0) {
			xml.emptySection(name);
			return;
		}
		xml.startSection(name);
		for (String value : values) {
			xml.writeElement("string", value);
		}
		xml.endSection(name);
	}
}
