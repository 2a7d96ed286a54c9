/*
 * Checks the command strings that client bridge commands serialize to: the exact envelope with
 * type, commandID, blocking, channel, waiting and attachment count; the per-type encoding that
 * BridgeHelper.addArguments writes; and the preference and system-info values read from the
 * directories named by cs.* properties. Most tests parse the string back with
 * ReceivedCommand.parse, so they compare parameter values rather than raw text.
 */
package com.zentaria.client.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.client.util.BridgeHelper;
import com.zentaria.stubs.ReceivedCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandStringTest {

	@TempDir
	Path dir;

	/** The values of each parameter of a command, read back from its command string. */
	static Map<String, List<String>> parameters(ClientBridgeCommand command) throws Exception {
		Map<String, List<String>> parameters = new HashMap<>();
		ReceivedCommand.parse(command.toCommandString()).parameters.forEach((name, values) -> parameters.put(name, List.of(values)));
		return parameters;
	}

	@Test
	void commandStringCarriesTypeIdChannelWaitingAndEscapedParameters() throws Exception {
		ModelIdCommand command = new ModelIdCommand(7);
		// The single ModelID value is wrapped in a string element, and blocking true goes with the
		// "blocking" channel.
		assertEquals("<ZENTARIA type=\"MODEL_ID\" commandID=\"" + command.getCommandID()
				+ "\" blocking=\"true\" channel=\"blocking\" waiting=\"false\" attachments=\"0\">\n<ModelID>\n"
				+ "<string>7</string>\n</ModelID>\n</ZENTARIA>\n", command.toCommandString());

		// The request id is written with <, >, & and " escaped as entities. The null second
		// argument yields an empty jsonProgress element.
		ProgressCommand progress = new ProgressCommand("r<1>&\"", null);
		AttachmentCommand attachment = new AttachmentCommand();
		attachment.addAttachment("Data");
		assertEquals("<ZENTARIA type=\"PROGRESS\" commandID=\"" + progress.getCommandID()
				+ "\" blocking=\"false\" channel=\"dbnonblocking\" waiting=\"false\" attachments=\"0\">\n<requestID>\n"
				+ "<string>r&lt;1&gt;&amp;&quot;</string>\n</requestID>\n<jsonProgress/>\n</ZENTARIA>\n",
				progress.toCommandString());
		// One addAttachment call gives attachments="1" on the nonblocking channel.
		assertEquals(true, attachment.toCommandString().contains(" channel=\"nonblocking\" waiting=\"false\" attachments=\"1\">"));
	}

	@Test
	void argumentsAreWrittenByTheirType() throws Exception {
		NamedCommand command = new NamedCommand("eval", true);
		BridgeHelper.addArguments(command, new Object[] { "s", new double[] { 0.5, 2 }, new int[][] { { 1, 2 }, { 3 } },
				new String[][] { { "a", "b" }, {} }, new Integer[] { 4, 5 }, new float[] { 1.5f }, new Integer[][] { { 6 } } });
		Map<String, List<String>> p = parameters(command);
		assertEquals(List.of("eval"), p.get("Name"));
		assertEquals(List.of("true"), p.get("IsDefault"));
		assertEquals(List.of("7"), p.get("ArgumentCount"));
		assertEquals(List.of("String"), p.get("ArgumentType_0"));
		assertEquals(List.of("s"), p.get("ArgumentValue_0"));
		assertEquals(List.of("Double[]"), p.get("ArgumentType_1"));
		// Each double is written with a decimal point, so 2 becomes "2.0".
		assertEquals(List.of("0.5", "2.0"), p.get("ArgumentValue_1"));
		assertEquals(List.of("Int32[][]"), p.get("ArgumentType_2"));
		// Each row of a jagged int array is its length followed by its values: {1,2} gives "2 1 2"
		// and {3} gives "1 3".
		assertEquals(List.of("2 1 2", "1 3"), p.get("ArgumentValue_2"));
		assertEquals(List.of("String[][]"), p.get("ArgumentType_3"));
		// A String array of arrays is flattened into a count followed by the items, so the empty
		// second row becomes just "0".
		assertEquals(List.of("2", "a", "b", "0"), p.get("ArgumentValue_3"));
		assertEquals(List.of("Int32[]"), p.get("ArgumentType_4"));
		// Boxed Integer arrays are named Int32[] like int arrays, and a float array is named
		// Single[].
		assertEquals(List.of("4", "5"), p.get("ArgumentValue_4"));
		assertEquals(List.of("Single[]"), p.get("ArgumentType_5"));
		assertEquals(List.of("1.5"), p.get("ArgumentValue_5"));
		assertEquals(List.of("Int32[][]"), p.get("ArgumentType_6"));
		assertEquals(List.of("1 6"), p.get("ArgumentValue_6"));
	}

	@Test
	void preferencesAndSystemInfoAreReadFromTheClientsFilesAndMachine() throws Exception {
		Path settings = Files.createDirectories(dir.resolve("settings"));
		Path root = Files.createDirectories(dir.resolve("root/conf"));
		System.setProperty("cs.prefsdir", settings.toString());
		System.setProperty("cs.root", dir.resolve("root").toString());
		System.setProperty("cs.tmpdir", dir.resolve("tmp").toString());
		// User preferences go in the settings directory and installation preferences go in
		// root/conf.
		Files.write(settings.resolve("zentaria.prefs"), List.of("version=1.0.0", "graphics.renderer=software"));
		Files.write(root.resolve("zentaria.prefs"), List.of("install.default=on"));

		Map<String, List<String>> p = parameters(new PreferencesCommand());
		assertEquals(List.of("false"), p.get("ShouldForceMigration"));
		assertEquals(List.of("version=1.0.0", "graphics.renderer=software"), p.get("Prefs"));
		assertEquals(List.of("install.default=on"), p.get("InstPrefs"));
		// While the user prefs do not set tempfiles.tempfiles.tmpdir, it is reported as a change
		// with the java.io.tmpdir value. Once the prefs set it to /scratch, the list is empty.
		assertEquals(List.of("tempfiles.tempfiles.tmpdir"), p.get("PrefChangeProps"));
		assertEquals(List.of(System.getProperty("java.io.tmpdir")), p.get("PrefChangeValues"));

		Files.write(settings.resolve("zentaria.prefs"), List.of("version=0.9", "tempfiles.tempfiles.tmpdir=/scratch"));
		p = parameters(new PreferencesCommand());
		// A prefs file with version=0.9 sets ShouldForceMigration and reports that version.
		assertEquals(List.of("true"), p.get("ShouldForceMigration"));
		assertEquals(List.of("0.9"), p.get("Version"));
		assertEquals(List.of(), p.get("PrefChangeProps"));

		p = parameters(new SystemInfoCommand());
		assertEquals(List.of(settings.toString()), p.get("SettingsDir"));
		assertEquals(List.of(dir.resolve("root").toString()), p.get("ClientRoot"));
		assertEquals(List.of(dir.resolve("tmp").toString()), p.get("ClientTempDir"));
		assertEquals(List.of(System.getProperty("user.name")), p.get("ClientUserAccount"));
		// Version is "1.0.0" here even though the prefs file now holds 0.9.
		assertEquals(List.of("1.0.0"), p.get("Version"));
		assertEquals(true, p.get("IPv4Addresses").contains("127.0.0.1"));
	}
}
