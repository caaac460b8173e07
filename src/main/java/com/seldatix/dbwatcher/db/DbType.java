/*
 * Maps configured driver names to a database family constant and to that family's default port.
 * Both maps are filled once in static initializers and are only read afterwards, through getType
 * and getDefaultPort. Those two methods fall back to UNKNOWN and 0 for names not listed.
 */
package com.seldatix.dbwatcher.db;

import java.util.HashMap;
import java.util.Map;

public final class DbType {
	public final static int UNKNOWN = -1;
	public final static int ODBC = 0;
	public final static int ORACLE = 1;
	public final static int MSSQL = 2;
	public final static int SYBASE = 3;
	public final static int MYSQL = 4;
	public final static int DB2 = 5;
	public final static int UNISQL = 6;
	public final static int INFORMIX = 7;
	public final static int POSTGRES = 8;
	public final static int CUBRID = 9;
	public final static int ALTIBASE = 10;

	private final static int DEFAULT_PORT_UNISQL = 43300;
	private final static int DEFAULT_PORT_DB2 = 50000;
	private final static int DEFAULT_PORT_MYSQL = 3306;
	private final static int DEFAULT_PORT_SYBASE = 3697;
	private final static int DEFAULT_PORT_INFORMIX = 1533;
	private final static int DEFAULT_PORT_ORACLE = 1521;
	private final static int DEFAULT_PORT_MSSQL = 1433;
	private final static int DEFAULT_PORT_POSTGRES = 5432;
	private final static int DEFAULT_PORT_CUBRID = 33000;
	private final static int DEFAULT_PORT_ALTIBASE = 20300;
	
	/**
	 * Both maps hold the same 19 driver names, and several names share a family; for example,
	 * SQLJDBC, MSSQL6 and MSSQL all give MSSQL. Keys are exact strings, so lowercase names are not
	 * found.
	 */
	private final static Map driver2Type = new HashMap(32);
	private final static Map defaultPort;

	static {
		driver2Type.put("ODBC", new Integer(ODBC));

		driver2Type.put("SQLJDBC", new Integer(MSSQL));
		driver2Type.put("MSSQL6", new Integer(MSSQL));
		driver2Type.put("MSSQL", new Integer(MSSQL));

		driver2Type.put("ORACLE", new Integer(ORACLE));
		driver2Type.put("ORACLE_OCI", new Integer(ORACLE));

		driver2Type.put("SYBASE", new Integer(SYBASE));

		driver2Type.put("MYSQL", new Integer(MYSQL));
		driver2Type.put("MYSQL5", new Integer(MYSQL));
		driver2Type.put("MYSQL5_STREAM", new Integer(MYSQL));

		driver2Type.put("DB2_AS400", new Integer(DB2));
		driver2Type.put("DB2_CLI", new Integer(DB2));
		driver2Type.put("DB2", new Integer(DB2));

		driver2Type.put("UNISQL", new Integer(UNISQL));

		driver2Type.put("INFORMIX", new Integer(INFORMIX));

		driver2Type.put("POSTGRES", new Integer(POSTGRES));

		driver2Type.put("CUBRID", new Integer(CUBRID));

		driver2Type.put("ALTIBASE", new Integer(ALTIBASE));

		// CUSTOM is listed but maps to UNKNOWN, the same result as a missing name, so
		// ColumnType.convertType applies its generic rules to it.
		driver2Type.put("CUSTOM", new Integer(UNKNOWN));
	}

	static {
		defaultPort = new HashMap(32);
		// ODBC, DB2_AS400 and CUSTOM get 0, the same value that getDefaultPort returns for an
		// unknown driver.
		defaultPort.put("ODBC", new Integer(0));
		defaultPort.put("SQLJDBC", new Integer(DEFAULT_PORT_MSSQL));
		defaultPort.put("MSSQL6", new Integer(DEFAULT_PORT_MSSQL));
		defaultPort.put("MSSQL", new Integer(DEFAULT_PORT_MSSQL));

		defaultPort.put("ORACLE", new Integer(DEFAULT_PORT_ORACLE));
		defaultPort.put("ORACLE_OCI", new Integer(DEFAULT_PORT_ORACLE));

		defaultPort.put("SYBASE", new Integer(DEFAULT_PORT_SYBASE));

		defaultPort.put("MYSQL", new Integer(DEFAULT_PORT_MYSQL));
		defaultPort.put("MYSQL5", new Integer(DEFAULT_PORT_MYSQL));
		defaultPort.put("MYSQL5_STREAM", new Integer(DEFAULT_PORT_MYSQL));

		defaultPort.put("DB2_AS400", new Integer(0));
		defaultPort.put("DB2_CLI", new Integer(DEFAULT_PORT_DB2));
		defaultPort.put("DB2", new Integer(DEFAULT_PORT_DB2));

		defaultPort.put("UNISQL", new Integer(DEFAULT_PORT_UNISQL));

		defaultPort.put("INFORMIX", new Integer(DEFAULT_PORT_INFORMIX));
		
		defaultPort.put("POSTGRES", new Integer(DEFAULT_PORT_POSTGRES));
		
		defaultPort.put("CUBRID", new Integer(DEFAULT_PORT_CUBRID));
		
		defaultPort.put("ALTIBASE", new Integer(DEFAULT_PORT_ALTIBASE));

		defaultPort.put("CUSTOM", new Integer(0));
	}

	/**
	 * For example, getDefaultPort("MYSQL5") returns 3306, and getDefaultPort("mssql") returns 0
	 * because the lookup is case-sensitive.
	 */
	public static final int getDefaultPort(String driver) {
		Integer i = (Integer) defaultPort.get(driver);
		return i == null ? 0 : i.intValue();
	}

	/**
	 * getType("DB2_CLI") returns DB2; a null or unknown name returns UNKNOWN.
	 */
	public static final int getType(String driver) {
		Integer i = (Integer) driver2Type.get(driver);
		return i == null ? UNKNOWN : i.intValue();
	}

}
