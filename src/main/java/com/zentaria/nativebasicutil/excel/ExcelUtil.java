package com.zentaria.nativebasicutil.excel;

import com.zentaria.systemutils.StringListParser;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.methods.FlFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads and writes cells of Excel workbooks, through Apache POI. The data travels in a data file of comma-separated
 * rows (values that hold a comma, a quote or a line break are quoted, a quote doubled; a quoted line break
 * goes on in the next line).
 */
public class ExcelUtil {

	/**
	 * Checks that Apache POI is on the class path without opening a workbook.
	 */
	public static boolean hasExcel() {
		try {
			Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads the cells of a range (the sheet's used cells if the range is empty) of a sheet (the first if none is
	 * named).
	 *
	 * @return a temporary data file with the rows of the range
	 */
	public static File readExcelFile(String path, String sheetName, String range) throws IOException {
		List<String> lines = new ArrayList<String>();
		// WorkbookFactory accepts both .xls and .xlsx files.
		try (InputStream in = new FileInputStream(path); Workbook workbook = WorkbookFactory.create(in)) {
			Sheet sheet = sheetName == null || sheetName.isEmpty() ? workbook.getSheetAt(0)
					: workbook.getSheet(sheetName);
			if (sheet == null) {
				throw new IOException("No sheet " + sheetName + " in " + path);
			}
			CellRangeAddress area = range == null || range.isEmpty() ? null : CellRangeAddress.valueOf(range);
			// Without a range the rows run from the sheet's first to its last row. Missing rows in
			// between give empty lines, which keeps the row positions.
			int firstRow = area != null ? area.getFirstRow() : sheet.getFirstRowNum();
			int lastRow = area != null ? area.getLastRow() : sheet.getLastRowNum();
			DataFormatter formatter = new DataFormatter();
			for (int r = firstRow; r <= lastRow; r++) {
				Row row = sheet.getRow(r);
				// getFirstCellNum is -1 for a row without cells, hence the clamp to 0.
				// getLastCellNum is one past the last cell, hence the -1. A row without cells
				// gives an empty line.
				int firstCol = area != null ? area.getFirstColumn() : row != null ? Math.max(row.getFirstCellNum(), 0) : 0;
				int lastCol = area != null ? area.getLastColumn() : row != null ? row.getLastCellNum() - 1 : -1;
				StringBuilder line = new StringBuilder();
				for (int c = firstCol; c <= lastCol; c++) {
					Cell cell = row != null ? row.getCell(c) : null;
					// Cells are written as Excel shows them, through DataFormatter.
					line.append(c > firstCol ? "," : "").append(quote(cell != null ? formatter.formatCellValue(cell) : ""));
				}
				lines.add(line.toString());
			}
		}
		File dataFile = SystemUtil.createTempFile(".txt");
		FlFileUtil.writeFile(dataFile, lines.toArray(new String[lines.size()]));
		return dataFile;
	}

	/**
	 * Writes the rows of a data file to a sheet (the first, or a new one, if none is named) of a workbook, from the
	 * first cell of the range (A1 if it is empty). The workbook is made anew if overwrite is set or it is missing.
	 */
	public static void writeExcelFile(String dataFile, String path, String sheetName, String range, boolean overwrite)
			throws IOException {
		File file = new File(path);
		// The existing file is read fully into memory, so no stream on it is open when the same
		// file is written at the end.
		try (Workbook workbook = overwrite || !file.exists() ? new XSSFWorkbook()
				: WorkbookFactory.create(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
			boolean named = sheetName != null && !sheetName.isEmpty();
			Sheet sheet = named ? workbook.getSheet(sheetName) : workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
			if (sheet == null) {
				sheet = named ? workbook.createSheet(sheetName) : workbook.createSheet();
			}
			// Only the first cell of the range is used. "C3:D9" starts at C3, and the data may run
			// past D9.
			CellRangeAddress area = CellRangeAddress.valueOf(range == null || range.isEmpty() ? "A1" : range);
			List<String> lines = new ArrayList<String>();
			for (String line : FlFileUtil.readLines(new File(dataFile))) {
				int last = lines.size() - 1;
				// An odd count of quotes leaves a quoted value open, so the next line joins with a
				// line break. For example, `a,"x` and `y"` become one row.
				if (last >= 0 && lines.get(last).chars().filter(ch -> ch == '"').count() % 2 == 1) {
					lines.set(last, lines.get(last) + "\n" + line);
				} else {
					lines.add(line);
				}
			}
			for (int r = 0; r < lines.size(); r++) {
				Row row = sheet.getRow(area.getFirstRow() + r);
				if (row == null) {
					row = sheet.createRow(area.getFirstRow() + r);
				}
				String[] values = StringListParser.parse(lines.get(r));
				for (int c = 0; c < values.length; c++) {
					// createCell replaces any cell already there.
					Cell cell = row.createCell(area.getFirstColumn() + c);
					try {
						// Numeric text is stored as a number ("1.5", and also "1e3" as 1000); any
						// other text is stored as a string.
						cell.setCellValue(Double.parseDouble(values[c]));
					} catch (NumberFormatException e) {
						cell.setCellValue(values[c]);
					}
				}
			}
			try (OutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			}
		}
	}

	private static String quote(String value) {
		return value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")
				? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}
}
