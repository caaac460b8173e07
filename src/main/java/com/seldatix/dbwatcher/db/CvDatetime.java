/*
 * Reads a timestamp column as text, with the fractional seconds cut off.
 */
package com.seldatix.dbwatcher.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class CvDatetime extends AbstractColumnValue {

	private final int index;

	public CvDatetime(int index) {
		this.index = index;
	}
	
	@Override
	public String getString(ResultSet rs) throws SQLException {
		Timestamp tms = rs.getTimestamp(index);
		setNull(tms == null);
		if (tms == null) {
			return isNullable() ? null : "";
		}
		
		String stringTMS = tms.toString();
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, so keeping 19 chars drops the
		// dot and the fraction.
		if (stringTMS.length() <=  19) {
			return stringTMS;
		} else {
			return stringTMS.substring(0, 19);
		}
	}
}
