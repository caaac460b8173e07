/*
 * Builds the ColumnValue reader for one column from its ColumnType category, its index and the
 * DwProp settings.
 */
package com.seldatix.dbwatcher.db;

import com.seldatix.dbwatcher.tool.DwProp;

public class ColumnValueUtil {

	public static ColumnValue createColumnValue(int colType, int index,
			DwProp prop) {
		// REPLACE_SPECIAL defaults to true and NULLABLE to false.
		boolean replace = prop.getBoolean("REPLACE_SPECIAL", true);
		String encoding = prop.getString("DB_ENCODING");
		boolean nullable = prop.getBoolean("NULLABLE", false);

		// An empty DB_ENCODING becomes null. CvString then keeps the text as it is, while the
		// MSSQL and binary stream readers, which need a charset name to decode bytes, fall back to
		// MS949.
		if (DwProp.isEmpty(encoding)) {
			encoding = null;
		}
		switch (colType) {
		case ColumnType.DATETIME:
			return new CvDatetime(index).setNullable(nullable);
		case ColumnType.INTEGER:
			return new CvInteger(index).setNullable(nullable);
		case ColumnType.STRING:
		// FLOAT is read as text through CvString.
		case ColumnType.FLOAT:
			return new CvString(index, replace, encoding).setNullable(nullable);
		case ColumnType.STREAM:
			return new CvStream(index, replace, encoding).setNullable(nullable);
		case ColumnType.STREAM_MSSQL:
			return new CvStreamMSSQL(index, replace,
					encoding != null ? encoding : "MS949").setNullable(nullable);
		case ColumnType.BINARY:
			return new CvStreamBinary(index, replace, 
					encoding != null ? encoding : "MS949").setNullable(nullable);
		}
		// UNKNOWN, and any other flag, ends here.
		throw new IllegalArgumentException(
				"Unknown column type cannot be processed.");
	}

}
