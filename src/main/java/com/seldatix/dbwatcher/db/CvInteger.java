package com.seldatix.dbwatcher.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CvInteger extends AbstractColumnValue {

	private final int index;

	public CvInteger(int index) {
		this.index = index;
	}

	// getInt() returns 0 for SQL NULL, so wasNull() is needed to tell them apart.
	@Override
	public String getString(ResultSet rs) throws SQLException {
		int i = rs.getInt(index);
		setNull(rs.wasNull());
		// A NULL in a non-nullable column comes back as "0", not "".
		if (isNull() && isNullable()) {
			return null;
		}
		return String.valueOf(i);
	}
}
