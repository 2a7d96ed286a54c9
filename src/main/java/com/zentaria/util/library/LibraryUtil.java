package com.zentaria.util.library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Model libraries: folder trees of model files (.mph). The catalog information of each library and the model index
 * of each folder are kept until they are cleared or asked for anew.
 */
public class LibraryUtil {

	private static final String MODEL_EXTENSION = ".mph";
	private static final Map<String, Map<String, String[]>> CATALOGS = new ConcurrentHashMap<String, Map<String, String[]>>();
	private static final Map<String, String[]> MODEL_INDEXES = new ConcurrentHashMap<String, String[]>();

	/**
	 * @param levels how many levels of folders to look into; all if negative
	 * @return true if the folder holds a model file within the levels
	 */
	public static boolean hasModelChildren(String path, String libraryName, int levels) {
		// listFiles is null for a missing or unreadable folder, which then counts as holding no
		// models.
		File[] files = new File(path).listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			// Levels 0 stops at this folder's files, and a negative count never reaches 0, so it
			// searches the whole tree. Example: 1 also looks at files in direct subfolders.
			if (file.isDirectory() ? levels != 0 && hasModelChildren(file.getPath(), libraryName, levels - 1)
					: isModel(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param dirtyFiles model files whose information has changed since it was last read
	 * @return one row for each model file in the library: its path relative to the library's folder, its name, size
	 *         and time of last change
	 */
	public static String[][] getCatalogContentsInfo(String path, String libraryName, String... dirtyFiles) {
		// One map per library name, kept until clearLibraryData; rows of deleted files stay in it
		// but are not returned.
		Map<String, String[]> catalog = CATALOGS.computeIfAbsent(libraryName, name -> new HashMap<String, String[]>());
		List<String> dirty = dirtyFiles != null ? Arrays.asList(dirtyFiles) : new ArrayList<String>();
		List<String[]> rows = new ArrayList<String[]>();
		File root = new File(path);
		// The map is a HashMap, so reads and updates of one library are locked against other
		// callers.
		synchronized (catalog) {
			for (File file : listModels(root)) {
				String relative = root.toPath().relativize(file.toPath()).toString();
				// A dirty file may be named by its relative path or by the library's path joined
				// with it.
				if (!catalog.containsKey(relative) || dirty.contains(relative) || dirty.contains(file.getPath())) {
					String name = file.getName();
					// The name drops the extension by length, so A.MPH gives A; the size is in
					// bytes, the time in milliseconds since 1970.
					catalog.put(relative, new String[] { relative, name.substring(0, name.length() - MODEL_EXTENSION.length()),
							String.valueOf(file.length()), String.valueOf(file.lastModified()) });
				}
				rows.add(catalog.get(relative));
			}
		}
		return rows.toArray(new String[rows.size()][]);
	}

	public static void clearLibraryData(String libraryName) {
		CATALOGS.remove(libraryName);
	}

	/**
	 * @return the paths, relative to the folder, of the model files under it; read anew if reindex is set
	 */
	public static String[] getModelIndex(String path, boolean reindex) {
		// Removing first makes computeIfAbsent read the folder anew; an empty result is cached
		// too.
		if (reindex) {
			MODEL_INDEXES.remove(path);
		}
		return MODEL_INDEXES.computeIfAbsent(path, p -> {
			File root = new File(p);
			return listModels(root).stream().map(f -> root.toPath().relativize(f.toPath()).toString())
					.toArray(String[]::new);
		});
	}

	/**
	 * @return the folders in the folder, sorted by name
	 */
	public static File[] listDirectories(File dir) throws IOException {
		// null from listFiles means a missing or unreadable folder.
		File[] dirs = dir.listFiles(File::isDirectory);
		if (dirs == null) {
			throw new IOException("Cannot list the folder " + dir);
		}
		Arrays.sort(dirs);
		return dirs;
	}

	private static List<File> listModels(File dir) {
		List<File> models = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting each level gives a stable order: names in order, each subfolder's models in
			// place, depth first.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					models.addAll(listModels(file));
				} else if (isModel(file)) {
					models.add(file);
				}
			}
		}
		return models;
	}

	private static boolean isModel(File file) {
		return file.getName().toLowerCase().endsWith(MODEL_EXTENSION);
	}
}
