/*
 * Contract for reading one column of the current ResultSet row as text.
 */
package com.seldatix.dbwatcher.db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ColumnValue {
	public boolean isNull();
	public String getString(ResultSet rs) throws SQLException, IOException;
}
