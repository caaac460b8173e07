/*
 * Base for column readers. It holds the configured nullable flag and the null flag that each
 * subclass sets on every read; together they decide whether a SQL NULL becomes null or an empty
 * string.
 */
package com.seldatix.dbwatcher.db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

abstract public class AbstractColumnValue implements ColumnValue {
	private boolean isNullable;
	private boolean isNull;

	public boolean isNullable() {
		return isNullable;
	}

	public AbstractColumnValue setNullable(boolean nullable) {
		this.isNullable = nullable;
		return this;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public boolean isNull() {
		return isNull;
	}
	
	public abstract String getString(ResultSet rs) throws SQLException, IOException;
}
