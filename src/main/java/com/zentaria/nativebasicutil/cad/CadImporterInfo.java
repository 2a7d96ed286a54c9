package com.zentaria.nativebasicutil.cad;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The CAD importer program, bin/csimport under the install root, and its command line for a reader.
 */
public class CadImporterInfo {

	/**
	 * The readers of the importer. A standalone reader reports its messages on its output; the others write them to
	 * the translation log.
	 */
	public enum CadReaders {
		/**
		 * Standalone, so STL messages come on the output rather than in the log.
		 */
		STL(true),
		STEP(false);

		private final boolean standalone;

		CadReaders(boolean standalone) {
			this.standalone = standalone;
		}
	}

	private final CadReaders reader;
	private File program;

	public CadImporterInfo(CadReaders reader) {
		this.reader = reader;
	}

	/**
	 * Finds the importer program.
	 *
	 * @throws FlException if it is not installed
	 */
	public void init() {
		// init must run before buildCommand, which reads program.
		program = new File(SystemUtil.getCsRoot(), "bin" + File.separator + "csimport");
		if (!program.canExecute()) {
			throw new FlException("CAD_importer_X_not_found#" + program.getAbsolutePath());
		}
	}

	public boolean isStandalone() {
		return reader.standalone;
	}

	/**
	 * @return the importer's command line: its reader, log file, properties, CAD ids file (if any), input files and
	 *         output files
	 */
	public List<String> buildCommand(String[] cadProp, String[] inputs, String[] outputs, String logPath,
			String cadIdsPath) {
		List<String> command = new ArrayList<String>();
		command.add(program.getAbsolutePath());
		// Each value gets its own option, so two inputs give "-in a -in b". The CAD ids option
		// comes before the inputs and outputs.
		addOption(command, "-reader", reader.name());
		addOption(command, "-log", logPath);
		addOption(command, "-prop", cadProp);
		if (cadIdsPath != null) {
			addOption(command, "-ids", cadIdsPath);
		}
		addOption(command, "-in", inputs);
		addOption(command, "-out", outputs);
		return command;
	}

	/**
	 * A null array adds nothing.
	 */
	private static void addOption(List<String> command, String option, String... values) {
		for (String value : values != null ? values : new String[0]) {
			command.add(option);
			command.add(value);
		}
	}

	public ProcessBuilder createProcessBuilder(List<String> command, File workingFolder) {
		// Errors are merged into the output so that one reader sees both and the process cannot
		// stall on an unread error pipe.
		return new ProcessBuilder(command).directory(workingFolder).redirectErrorStream(true);
	}
}
