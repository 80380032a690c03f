// Stand-in for the platform library: reference tables held in memory, searched by key columns and date.
package un.kernel.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArefHTCompatible {
	private static final String DAY_FORMAT = "yyyy-MM-dd";

	private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();

	ArefHTCompatible() {
	}

	/** Adds a copy of the row at the end of the table; VALID_FROM / VALID_TO must be yyyy-MM-dd. */
	synchronized void addRow(String table, Map<String, String> row) {
		Map<String, String> copy = new LinkedHashMap<String, String>(row);
		checkDay(copy.get("VALID_FROM"));
		checkDay(copy.get("VALID_TO"));
		List<Map<String, String>> rows = tables.get(table);
		if (rows == null) {
			rows = new ArrayList<Map<String, String>>();
			tables.put(table, rows);
		}
		rows.add(copy);
	}

	synchronized void clear() {
		tables.clear();
	}

	/** The returnColumn values of the rows whose keyColumn equals keyValue and valid at date. */
	public Iterator<String> find(String table, Date date, String returnColumn, String keyColumn, String keyValue) {
		return find(table, date, returnColumn, new String[] { keyColumn }, new String[] { keyValue });
	}

	/**
	 * The returnColumn values (null where a row lacks it) of the rows of the table, in insertion
	 * order, whose key columns all equal the values (a null value matches nothing) and whose
	 * optional VALID_FROM / VALID_TO contain the date (a null date skips that test).
	 */
	public synchronized Iterator<String> find(String table, Date date, String returnColumn, String[] keyColumns,
			String[] keyValues) {
		if (keyColumns.length != keyValues.length) {
			throw new IllegalArgumentException("key columns and key values differ in number");
		}
		List<String> result = new ArrayList<String>();
		List<Map<String, String>> rows = tables.get(table);
		if (rows != null) {
			String day = date == null ? null : new SimpleDateFormat(DAY_FORMAT).format(date);
			for (Map<String, String> row : rows) {
				if (keysMatch(row, keyColumns, keyValues) && (day == null || validAt(row, day))) {
					result.add(row.get(returnColumn));
				}
			}
		}
		return Collections.unmodifiableList(result).iterator();
	}

	public void closeIterator(Iterator<?> it) {
	}

	private static boolean keysMatch(Map<String, String> row, String[] keyColumns, String[] keyValues) {
		for (int i = 0; i < keyColumns.length; i++) {
			if (keyValues[i] == null || !keyValues[i].equals(row.get(keyColumns[i]))) {
				return false;
			}
		}
		return true;
	}

	/** Days in yyyy-MM-dd compare as strings; a missing or empty bound does not limit. */
	private static boolean validAt(Map<String, String> row, String day) {
		String from = row.get("VALID_FROM");
		String to = row.get("VALID_TO");
		if (from != null && !from.isEmpty() && day.compareTo(from) < 0) {
			return false;
		}
		if (to != null && !to.isEmpty() && day.compareTo(to) > 0) {
			return false;
		}
		return true;
	}

	private static void checkDay(String value) {
		if (value == null || value.isEmpty()) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT);
		format.setLenient(false);
		try {
			if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
				throw new ParseException(value, 0);
			}
			format.parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a yyyy-MM-dd date: " + value);
		}
	}
}
