/*
 * Maps a database family from DbType and a java.sql.Types code to the category used to pick a
 * ColumnValue reader, and names each category for display. Categories are int flags, with UNKNOWN
 * for families that have no rules.
 */
package com.seldatix.dbwatcher.db;

import java.sql.Types;

public class ColumnType {
	public static final int UNKNOWN = -1;
	public static final int INTEGER = 1;
	public static final int STRING = 2;
	public static final int STREAM = 3;
	public static final int DATETIME = 4;
	public static final int STREAM_MSSQL = 5;
	public static final int FLOAT = 6;
	public static final int BINARY = 7;

	/**
	 * Most families read numeric and char types as STRING and long text as STREAM. MSSQL reads
	 * every text, numeric and LOB type as STRING. DB2 alone maps numerics to INTEGER and BLOB to
	 * STREAM; for example, DECIMAL gives INTEGER on DB2 but STRING on ORACLE. Unlisted Types codes
	 * become BINARY, and a family with no case, such as DbType.ALTIBASE, gives UNKNOWN. No branch
	 * returns FLOAT or STREAM_MSSQL.
	 */
	public static final int convertType(int driverType, int type) {
		switch (driverType) {
		case DbType.UNKNOWN:
		case DbType.ODBC:
		case DbType.ORACLE:
		case DbType.SYBASE:
		case DbType.MYSQL:
		case DbType.UNISQL:
		case DbType.INFORMIX:
		case DbType.POSTGRES:
		case DbType.CUBRID:
			// Every branch of the inner switch returns, so control never falls into the next outer
			// case.
			switch (type) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NULL:
			case Types.CHAR:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.VARCHAR: return STRING;
			case Types.LONGVARCHAR:
			case Types.CLOB: return STREAM;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP: return DATETIME;
			default: return BINARY;
			}
		case DbType.MSSQL:
			switch (type) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.LONGVARCHAR:
			case Types.NULL:
			case Types.CHAR:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.VARCHAR:
			case Types.BLOB:
			case Types.CLOB: return STRING;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP: return DATETIME;
			default: return BINARY;
			}
		case DbType.DB2:
			switch (type) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE: return INTEGER;
			case Types.LONGVARCHAR:
			case Types.BLOB:
			case Types.CLOB: return STREAM;
			case Types.NULL:
			case Types.CHAR:
			case Types.VARCHAR: return STRING;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP: return DATETIME;
			default: return BINARY;
			}
		default:
			return UNKNOWN;
		}
	}

	public static String toString(int type) {
		switch (type) {
		case ColumnType.UNKNOWN: return "UNKNOWN";
		case ColumnType.STRING: return "STRING";
		case ColumnType.INTEGER: return "INTEGER";
		case ColumnType.DATETIME: return "DATETIME";
		case ColumnType.STREAM: return "STREAM";
		case ColumnType.STREAM_MSSQL: return "MSSQL-STREAM";
		case ColumnType.FLOAT: return "FLOAT";
		case ColumnType.BINARY: return "BINARY";
		// Throws for any flag outside the eight constants.
		default:
			throw new IllegalArgumentException("Unknown type flag: " + type);
		}
	}
}
