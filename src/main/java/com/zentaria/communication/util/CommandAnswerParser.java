package com.zentaria.communication.util;

import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.CommandInput;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an answer text of the server into a {@link CommandAnswer}.
 *
 * <p>
 * The text is written in the dialect of the commands: the root section <code>ANSWER</code> holds one section for
 * each public field that is set, named as the field. A value is a list of <code>string</code> elements (one for a
 * scalar or an enum, one each for the items of an array, a two-dimensional array row by row, each row as its length
 * and its values). An object holds its own field sections; its <code>class</code> attribute names its class in the
 * ndata package where it is a subclass of the field's type. A list holds one <code>item</code> section each. A byte
 * array is the binary attachment that its <code>attachment</code> attribute numbers.
 */
public class CommandAnswerParser {

	/**
	 * The class attribute is appended to this prefix, so only ndata classes can be named.
	 */
	private static final String NDATA_PACKAGE = "com.zentaria.communication.ndata.";

	/**
	 * @return the answer, or null if the text is no answer
	 */
	public static CommandAnswer parse(Reader reader) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// An answer has no document type: refusing one keeps entities from reading files or other hosts.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(reader))
					.getDocumentElement();
			// Text with any other root element is no answer.
			if (!"ANSWER".equals(root.getTagName())) {
				return null;
			}
			CommandAnswer answer = new CommandAnswer();
			fill(answer, root, answer);
			return answer;
		} catch (ParserConfigurationException | SAXException | IOException | ReflectiveOperationException
				| RuntimeException e) {
			return null;
		}
	}

	private static void fill(Object target, Element section, CommandAnswer answer) throws ReflectiveOperationException {
		for (Element child : children(section)) {
			// getField finds only public fields, inherited ones included. An unknown tag throws
			// and fails the whole answer.
			Field field = target.getClass().getField(child.getTagName());
			// Byte arrays are set only once their attachment's empty end block arrives. A missing
			// attachment attribute fails the parse.
			if (field.getType() == byte[].class) {
				answer.setAttachmentTarget(Integer.parseInt(child.getAttribute("attachment")), data -> {
					try {
						field.set(target, data);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				});
			} else {
				field.set(target, read(field.getType(), field.getGenericType(), child, answer));
			}
		}
	}

	private static Object read(Class<?> type, Type genericType, Element section, CommandAnswer answer)
			throws ReflectiveOperationException {
		// Only string children are values; field and item sections are handled by the branches
		// below.
		List<String> values = new ArrayList<String>();
		for (Element child : children(section)) {
			if ("string".equals(child.getTagName())) {
				values.add(child.getTextContent());
			}
		}
		if (type == String.class) {
			// A String with no string element reads as null.
			return values.isEmpty() ? null : values.get(0);
		} else if (type == String[].class) {
			return values.toArray(new String[values.size()]);
		} else if (type == String[][].class) {
			// Uses the row layout: "2","a","b","1","c" gives {{"a","b"},{"c"}}.
			return CommandInput.toTable(values.toArray(new String[values.size()]));
		} else if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), values.size());
			for (int i = 0; i < values.size(); i++) {
				Array.set(array, i, scalar(type.getComponentType(), values.get(i)));
			}
			return array;
		} else if (type.isPrimitive() || type.isEnum()) {
			// A primitive or enum with no string element throws, which makes the answer null.
			return scalar(type, values.get(0));
		} else if (type == List.class) {
			// The item type comes from the field's generic type. Every element child is read as an
			// item, whatever its tag.
			Class<?> itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
			List<Object> items = new ArrayList<Object>();
			for (Element item : children(section)) {
				items.add(read(itemType, itemType, item, answer));
			}
			return items;
		}
		String className = section.getAttribute("class");
		// With no class attribute the field's own type is created. Either way a public no-argument
		// constructor is needed.
		Object value = (className.isEmpty() ? type : Class.forName(NDATA_PACKAGE + className)).getConstructor()
				.newInstance();
		fill(value, section, answer);
		return value;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object scalar(Class<?> type, String value) {
		if (type == int.class) {
			return Integer.valueOf(value);
		} else if (type == long.class) {
			return Long.valueOf(value);
		} else if (type == double.class) {
			return Double.valueOf(value);
		} else if (type == boolean.class) {
			return Boolean.valueOf(value);
		}
		return Enum.valueOf((Class<Enum>) type, value);
	}

	/**
	 * Keeps element nodes only, so whitespace text between sections is ignored.
	 */
	private static List<Element> children(Element section) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = section.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}
}
