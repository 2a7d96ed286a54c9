package com.zentaria.nativebasicutil.cad;

import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the output and the translation log of the CAD importer: lines <code>Progress: 0.5</code>,
 * <code>Parts: 2</code>, <code>Bounding box diagonal: 1.7</code>, and the messages, lines that start with
 * <code>Warning:</code> or <code>Error:</code>.
 */
public class CadImportLogParser {

	/** The share of the import that is done, from 0 to 1. */
	protected double progress;
	private int partCount;
	private double boundingBoxDiagonal;
	private final List<String> messages = new ArrayList<String>();

	/**
	 * Called with each line of the importer's output. Lines that match none of the prefixes and
	 * are no message are dropped.
	 */
	public void out(String line) {
		// Text after the first colon, trimmed. A line without a colon keeps its whole text. A
		// malformed number below throws NumberFormatException to the caller.
		String value = line.substring(line.indexOf(':') + 1).trim();
		if (line.startsWith("Progress:")) {
			progress = Double.parseDouble(value);
		} else if (line.startsWith("Parts:")) {
			partCount = Integer.parseInt(value);
		} else if (line.startsWith("Bounding box diagonal:")) {
			boundingBoxDiagonal = Double.parseDouble(value);
		} else if (isMessage(line)) {
			messages.add(line);
		}
	}

	public int getPartCount() {
		return partCount;
	}

	public double getBoundingBoxDiagonal() {
		return boundingBoxDiagonal;
	}

	/**
	 * @param inputFiles the imported files, named in the messages by their names only
	 * @param outputFiles the written files, named in the messages by their names only
	 * @param ignored messages to leave out
	 * @param fromLog whether the messages are read from the log file rather than from the output
	 * @return the messages of the import
	 */
	public String[] collectMessages(String[] inputFiles, String[] outputFiles, String[] ignored, File logFile,
			boolean fromLog) throws IOException {
		// Without fromLog the messages gathered by out are used, and logFile is not read.
		List<String> lines = messages;
		if (fromLog) {
			lines = new ArrayList<String>();
			for (String line : FlFileUtil.readLines(logFile)) {
				if (isMessage(line)) {
					lines.add(line);
				}
			}
		}
		List<String> result = new ArrayList<String>();
		for (String line : lines) {
			// A null array counts as empty. Each full path becomes its bare name, e.g.
			// "/tmp/job/part.stp" becomes "part.stp".
			for (String[] files : new String[][] { inputFiles, outputFiles }) {
				for (String file : files != null ? files : new String[0]) {
					line = line.replace(file, new File(file).getName());
				}
			}
			// Only an exact match with the shortened line leaves a message out.
			if (ignored == null || !Arrays.asList(ignored).contains(line)) {
				result.add(line);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private static boolean isMessage(String line) {
		return line.startsWith("Warning:") || line.startsWith("Error:");
	}
}
