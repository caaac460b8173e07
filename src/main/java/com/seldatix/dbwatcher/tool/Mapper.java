/*
 * Turns a list of INDEX_DATA entries into a fixed per-index recipe and applies it to each database
 * row. The constructor hands the entries to load, which parses each into a name, a source type,
 * and a column number or extension name, kept in parallel arrays of length indexSize. map fills
 * one output record per row from the document ID, a numbered row column, or the extension.
 * toFormatString describes the same recipe as text.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.ext.DbExtension;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Mapper {
	private static final int RESULT_TYPE_ID = 0;
	private static final int RESULT_TYPE_SQL = 1;
	private static final int RESULT_TYPE_CUSTOM = 2;

	/**
	 * Cloned, so later changes to the caller's array do not alter the mapping; SQL mappings refer
	 * to positions 1 and up, and position 0 is never matched.
	 */
	private final String columnIds[];
	private final int indexSize;
	private final String[] names;
	private final int[] types;
	/**
	 * For SQL entries, the 1-based column number into row and columnIds; 0 for the other types.
	 */
	private final int[] mappings;

	private final String[] mappingExts;

	public Mapper(DwProp prop, String[] columnId) throws CloneNotSupportedException {
		List indexDatas = prop.getArray("INDEX_DATA");
		indexSize = indexDatas.size();
		names = new String[indexSize];
		types = new int[indexSize];
		mappings = new int[indexSize];
		mappingExts = new String[indexSize];
		columnIds = (String[]) columnId.clone();
		load(indexDatas, columnIds);
	}

	public int getIndexSize() {
		return indexSize;
	}

	public String[] getNames() {
		return names;
	}

	/**
	 * record needs at least indexSize slots, and row must be numbered like columnIds, because
	 * row[mappings[i]] reuses the numbers load checked against columnIds; ext is only used for
	 * extension entries.
	 */
	public void map(String[] record, String dId, String[] row, DbExtension ext, Map defaults) {
		for (int i = 0; i < indexSize; i++) {
			switch (types[i]) {
			case RESULT_TYPE_ID:
				record[i] = dId;
				break;
			case RESULT_TYPE_SQL:
				record[i] = row[mappings[i]];
				break;
			case RESULT_TYPE_CUSTOM:
				record[i] = ext.getColumn(mappingExts[i], defaults);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
	}

	public String toFormatString() {
		com.seldatix.dbwatcher.util.StringBuilder sb = new com.seldatix.dbwatcher.util.StringBuilder();
		for (int i = 0; i < indexSize; i++) {
			sb.append(names[i] + ": ");
			switch (types[i]) {
			case RESULT_TYPE_ID:
				sb.append("Document ID");
				break;
			case RESULT_TYPE_SQL:
				sb.append("SQL Column: " + columnIds[mappings[i]]);
				break;
			case RESULT_TYPE_CUSTOM:
				sb.append("Extension: " + mappingExts[i]);
				break;
			default:
				throw new IllegalArgumentException();
			}
			sb.append("\n");
		}
		// Removes the newline added after the last entry.
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		buf.append("indices=").append(indexSize);
		buf.append(", names=").append(Arrays.toString(names));
		buf.append(", types=").append(Arrays.toString(types));
		buf.append(", mappings=").append(Arrays.toString(mappings));
		buf.append(", mapping extension=").append(Arrays.toString(mappingExts));
		buf.append("]");
		return buf.toString();
	}

	/*
	 * Each INDEX_DATA entry has the form NAME:VALUE. A VALUE of $ID maps to
	 * the document ID, a VALUE starting with '#' names an extension column,
	 * and any other VALUE is a column number or a column name.
	 */
	private void load(List indexDatas, String[] columnId) {
		for (int i = 0; i < indexSize; i++) {
			String data = (String) indexDatas.get(i);
			int colonIndex = data.indexOf(':');
			if (colonIndex == -1)
				throw new IllegalArgumentException("invalid INDEX_DATA format: " + data);
			String name = data.substring(0, colonIndex);
			String value = data.substring(colonIndex + 1);
			// Both parts are uppercased, so 'total : #sum' gives name TOTAL and extension SUM.
			name = name.trim().toUpperCase();
			value = value.trim().toUpperCase();
			names[i] = name;
			if (value.equalsIgnoreCase("$ID")) {
				types[i] = RESULT_TYPE_ID;
				mappings[i] = 0;
			} else if (value.length() > 0 && value.charAt(0) == '#') {
				types[i] = RESULT_TYPE_CUSTOM;
				String extName = value.substring(1);
				mappingExts[i] = extName;
			} else {
				types[i] = RESULT_TYPE_SQL;
				int size = columnId.length - 1;
				try {
					// With columnId {x, ID, TITLE} there are 2 usable columns: '3' and '0' throw,
					// and 'TITLE' fails to parse and is found by the name search below as 2. The
					// range exception is not a NumberFormatException, so the catch below does not
					// take it.
					mappings[i] = Integer.parseInt(value);
					if (mappings[i] > size || mappings[i] <= 0)
						throw new IllegalArgumentException("Invalid column number: " + mappings[i]);
				} catch (NumberFormatException e) {
					for (int j = 1; j <= size; j++) {
						if (value.equalsIgnoreCase(columnId[j])) {
							mappings[i] = j;
							break;
						}
					}
					// The array starts at 0 and matches begin at 1, so 0 means no column name
					// matched.
					if (mappings[i] == 0)
						throw new IllegalArgumentException("Invalid column name: " + value);
				}
			}
			// XXX validate whether if types are consistent in case of complex
			// values?
		}
	}
}
