/*
 * Builds JDBC connection settings from a DwProp configuration and opens connections with them,
 * alongside static helpers that close a ResultSet/Statement pair and run a single update. The
 * constructor turns the DRIVER_TYPE name into a DbType code and a driver class, taken from
 * DRIVER_CLASS or else from the DRIVER2CLASS table. It then either takes JDBC_URL as given or
 * assembles a URL for that driver in createUrl, and createConnection loads the class and asks
 * DriverManager for a connection. The pre, post and fail bulk methods bracket a bulk collect
 * (acting only on PostgreSQL) or a bulk insert (acting only on CUBRID): pre saves the connection's
 * auto-commit flag and turns it off, post commits and restores it, and fail restores it only if
 * post has not run. Both brackets share the autoCommit and wellDone fields, so overlapping
 * brackets on one instance would overwrite each other's saved flag.
 */
package com.seldatix.dbwatcher.db;

import com.seldatix.dbwatcher.tool.DwProp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public final class JdbcManager
{
	/**
	 * Driver names as written in the DRIVER_TYPE setting; they key DRIVER2CLASS and select the URL
	 * format in createUrl, both by exact, case-sensitive match.
	 */
	private static final String CUBRID = "CUBRID";
	private static final String POSTGRES = "POSTGRES";
	private static final String DB2_AS400 = "DB2_AS400";
	private static final String DB2_CLI = "DB2_CLI";
	private static final String DB2 = "DB2";
	private static final String MYSQL5_STREAM = "MYSQL5_STREAM";
	private static final String MYSQL5 = "MYSQL5";
	private static final String MYSQL = "MYSQL";
	private static final String SQLJDBC = "SQLJDBC";
	private static final String MSSQL = "MSSQL";
	private static final String MSSQL6 = "MSSQL6";
	private static final String ORACLE = "ORACLE";
	private static final String ORACLE_OCI = "ORACLE_OCI";
	private static final String SYBASE = "SYBASE";
	private static final String INFORMIX = "INFORMIX";
	private static final String UNISQL = "UNISQL";
	private static final String ODBC = "ODBC";
	private static final String ALTIBASE = "ALTIBASE";

	/**
	 * Used when DB_SERVER_IP or DB_ENCODING is empty; DEFAULT_FETCHSIZE goes only into the MSSQL6,
	 * MSSQL and SQLJDBC URLs.
	 */
	private static final String DEFAULT_IP = "127.0.0.1";
	private static final String DEFAULT_ENCODING = "MS949";
	private static final int DEFAULT_FETCHSIZE = 1024;

	/**
	 * Default driver class per driver name; pairs such as ORACLE and ORACLE_OCI, or MSSQL and
	 * MSSQL6, share one class and differ only in the URL createUrl builds for them.
	 */
	private static final Map DRIVER2CLASS = new HashMap();

	static
	{
		DRIVER2CLASS.put(ODBC, "sun.jdbc.odbc.JdbcOdbcDriver");
		DRIVER2CLASS.put(UNISQL, "unisql.jdbc.driver.UniSQLDriver");
		DRIVER2CLASS.put(INFORMIX, "com.informix.jdbc.IfxDriver");
		DRIVER2CLASS.put(SYBASE, "com.sybase.jdbc2.jdbc.SybDriver");
		DRIVER2CLASS.put(ORACLE_OCI, "oracle.jdbc.driver.OracleDriver");
		DRIVER2CLASS.put(ORACLE, "oracle.jdbc.driver.OracleDriver");
		DRIVER2CLASS.put(MSSQL6, "com.inet.tds.TdsDriver");
		DRIVER2CLASS.put(MSSQL, "com.inet.tds.TdsDriver");
		DRIVER2CLASS.put(SQLJDBC, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		DRIVER2CLASS.put(MYSQL, "org.gjt.mm.mysql.Driver");
		DRIVER2CLASS.put(MYSQL5, "com.mysql.jdbc.Driver");
		DRIVER2CLASS.put(MYSQL5_STREAM, "com.mysql.jdbc.Driver");
		DRIVER2CLASS.put(DB2, "com.ibm.db2.jcc.DB2Driver");
		DRIVER2CLASS.put(DB2_CLI, "COM.ibm.db2.jdbc.app.DB2Driver");
		DRIVER2CLASS.put(DB2_AS400, "com.ibm.as400.access.AS400JDBCDriver");
		DRIVER2CLASS.put(POSTGRES, "org.postgresql.Driver");
		DRIVER2CLASS.put(CUBRID, "cubrid.jdbc.driver.CUBRIDDriver");
		DRIVER2CLASS.put(ALTIBASE, "Altibase.jdbc.driver.AltibaseDriver");
	}
	
	/**
	 * ResultSet, Statement를 닫는다.
	 * @param rs ResultSet
	 * @param stmt Statement
	 * @throws SQLException
	 */
	public static void close(ResultSet rs, Statement stmt)
		throws SQLException
	{
		// The statement is closed in finally so it is closed even when rs.close() throws; if both
		// throw, the exception from stmt.close() is the one that propagates. Either argument may
		// be null.
		try
		{
			if (rs != null) rs.close();
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
	}
	
	/**
	 * Runs the SQL on a new Statement and returns its update count; the statement is closed even
	 * when execution throws, and the connection stays open with its commit state untouched.
	 */
	public static int executeUpdate(Connection conn, String sql)
		throws SQLException
	{
		int result = 0;
		Statement stmt = conn.createStatement();
		try
		{
			result = stmt.executeUpdate(sql);
		}
		finally
		{
			stmt.close();
		}
		return result;
	}

	/**
	 * Returns null for a name missing from DRIVER2CLASS; the constructor turns that into an
	 * IllegalArgumentException.
	 */
	private static final String getDriverClass(String driverType)
	{
		return (String)DRIVER2CLASS.get(driverType);
	}

	// major variables
	private final String driver;
	/**
	 * DbType code for the driver name; it decides whether the bulk bracket methods touch the
	 * connection at all.
	 */
	private final int driverType;
	/**
	 * Not final because it may be replaced by the table default after being read from the
	 * settings.
	 */
	private String driverClass;
	private String ip;
	private int port;
	private final String dbName;
	private final String username;
	private final String password;
	private String url;

	// optional variables
	private final String encoding;
	/**
	 * Auto-commit flag saved by preBulkCollect/preBulkInsert and put back by the post and fail
	 * methods; each pre call resets it to false first, so it stays false for driver types that are
	 * not bracketed.
	 */
	private boolean autoCommit;
	/**
	 * Set by postBulk* in finally, even if the commit throws, so a later failBulk* call does
	 * nothing; cleared again by each preBulk* call.
	 */
	private boolean wellDone;

	/**
	 * 생성자.
	 * @param dwProp 설정
	 */
	public JdbcManager(DwProp dwProp)
	{
		// When true, the URL is taken verbatim from JDBC_URL; otherwise createUrl assembles it
		// from the other settings.
		boolean isJdbcUrl = dwProp.getBoolean("USE_JDBC_URL");
		
		driver = dwProp.getString("DRIVER_TYPE");
		driverType = DbType.getType(driver);

		// DRIVER_CLASS (optional)
		driverClass = dwProp.getString("DRIVER_CLASS");
		// The default class is looked up only when DRIVER_CLASS is empty and DbType knows the
		// driver. With an UNKNOWN type, driverClass stays as read from the settings.
		if (DwProp.isEmpty(driverClass) && driverType != DbType.UNKNOWN)
		{
			// For example, DRIVER_TYPE "ORACLE" with an empty DRIVER_CLASS gives
			// oracle.jdbc.driver.OracleDriver; null means DbType knows the name but the table has
			// no entry for it.
			driverClass = getDriverClass(driver);			
			if (driverClass == null)
			{
				throw new IllegalArgumentException("Driver class is not specified.");
			}
		}
		
		ip = dwProp.getString("DB_SERVER_IP");
		if (DwProp.isEmpty(ip)) ip = DEFAULT_IP;
		port = dwProp.getInt("DB_PORTNUM");
		// A port of 0 is treated as unset and replaced with DbType's default port for this driver
		// name.
		if (port == 0) port = DbType.getDefaultPort(driver);
		dbName = dwProp.getString("DB_NAME");
		username = dwProp.getString("USERNAME");
		password = dwProp.getString("PASSWORD");
		String enc = dwProp.getString("DB_ENCODING");
		// The encoding only reaches the URL for MSSQL6 and MSSQL.
		encoding = DwProp.isEmpty(enc) ? DEFAULT_ENCODING : enc;
		// createUrl reads ip, port, dbName and encoding, so it has to run after all of them are
		// assigned.
		if (isJdbcUrl) {
			url = dwProp.getString("JDBC_URL");
		} else {
			url = createUrl();
		}

		// Catches both an empty JDBC_URL and a null from createUrl for a driver name it has no
		// format for.
		if (DwProp.isEmpty(url))
		{
			throw new IllegalArgumentException("JDBC URL is not specified.");
		}
	}

	/**
	 * JDBC Connection을 만든다.
	 * @return Connection
	 * @throws SQLException
	 */
	public Connection createConnection()
		throws SQLException, ClassNotFoundException
	{
		// Loads the driver class before the DriverManager lookup; ClassNotFoundException
		// propagates if it is not on the classpath. Each call opens a new connection, which the
		// caller must close.
		Class.forName(driverClass);

		return DriverManager.getConnection(url, username, password);
	}

	public void failBulkCollect(Connection conn)
		throws SQLException
	{
		// For a failed bulk collect: restores the saved auto-commit flag on PostgreSQL without
		// committing, and is skipped once postBulkCollect has already restored it.
		if (wellDone) return;
		if (driverType == DbType.POSTGRES)
		{
			conn.setAutoCommit(autoCommit);
		}
	}

	public void failBulkInsert(Connection conn)
		throws SQLException
	{
		// For a failed bulk insert: restores the saved auto-commit flag on CUBRID without
		// committing, and is skipped once postBulkInsert has run.
		if (wellDone) return;
		if (driverType == DbType.CUBRID)
		{
			conn.setAutoCommit(autoCommit);
		}
	}

	public String getDriver()
	{
		return driver;
	}

	/**
	 * @return Driver type
	 */
	public int getDriverType()
	{
		return driverType;
	}

	public String getPassword()
	{
		return password;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUsername()
	{
		return username;
	}

	public void postBulkCollect(Connection conn)
		throws SQLException
	{
		try
		{
			// Commits the work done since preBulkCollect and restores auto-commit, on PostgreSQL
			// only; other driver types just get wellDone set.
			if (driverType == DbType.POSTGRES)
			{
				conn.commit();
				conn.setAutoCommit(autoCommit);
			}
		}
		finally
		{
			wellDone = true;
		}
	}

	public void postBulkInsert(Connection conn)
		throws SQLException
	{
		try
		{
			// Same as postBulkCollect, but only for CUBRID, ending the transaction opened by
			// preBulkInsert.
			if (driverType == DbType.CUBRID)
			{
				conn.commit();
				conn.setAutoCommit(autoCommit);
			}
		}
		finally
		{
			wellDone = true;
		}
	}

	public void preBulkCollect(Connection conn)
		throws SQLException
	{
		// Call before a bulk collect and pair it with postBulkCollect or failBulkCollect; on
		// PostgreSQL it records auto-commit and turns it off, so the work runs in one transaction
		// until the commit in postBulkCollect.
		wellDone = false;
		autoCommit = false;
		if (driverType == DbType.POSTGRES)
		{
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
		}
	}

	public void preBulkInsert(Connection conn) throws SQLException
	{
		wellDone = false;
		autoCommit = false;
		// Same bracket start as preBulkCollect, but only CUBRID connections are switched to manual
		// commit.
		if (driverType == DbType.CUBRID)
		{
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
		}
	}
	
	private final String createUrl()
	{
		if (driver.equals(ODBC))
		{
			return new StringBuffer("jdbc:odbc:")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(ORACLE_OCI))
		{
			// The OCI form puts host, port and SID inside a description block instead of
			// host:port:sid.
			return new StringBuffer("jdbc:oracle:oci8:@(description=(address=(host=")
				.append(ip)
				.append(")(protocol=tcp)(port=")
				.append(port)
				.append("))(connect_data=(sid=")
				.append(dbName)
				.append(")))")
				.toString();
		}
		else if (driver.equals(ORACLE))
		{
			return new StringBuffer("jdbc:oracle:thin:@")
				.append(ip)
				.append(":")
				.append(port)
				.append(":")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(MSSQL6))
		{
			// MSSQL6 and MSSQL differ only in the subprotocol (inetdae6 vs inetdae7); both pass
			// charset, fetchsize and database as query parameters.
			return new StringBuffer("jdbc:inetdae6:")
				.append(ip)
				.append(":")
				.append(port)
				.append("?charset=")
				.append(encoding)
				.append("&fetchsize=")
				.append(DEFAULT_FETCHSIZE)
				.append("&database=")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(MSSQL))
		{
			return new StringBuffer("jdbc:inetdae7:")
				.append(ip)
				.append(":")
				.append(port)
				.append("?charset=")
				.append(encoding)
				.append("&fetchsize=")
				.append(DEFAULT_FETCHSIZE)
				.append("&database=")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(SQLJDBC))
		{
			// The database name, SelectMethod=cursor and fetchSize are appended as ';'-separated
			// properties.
			return new StringBuffer("jdbc:sqlserver://")
				.append(ip)
				.append(":")
				.append(port)
				.append(";databaseName=")
				.append(dbName)
				.append(";SelectMethod=cursor")
				.append(";fetchSize=")
				.append(DEFAULT_FETCHSIZE)
				.toString();
		}
		else if (driver.equals(SYBASE))
		{
			// The charset here is fixed to eucksc; the DB_ENCODING setting is not used for this
			// driver.
			return new StringBuffer("jdbc:sybase:Tds:")
				.append(ip)
				.append(":")
				.append(port)
				.append("/")
				.append(dbName)
				.append("?CHARSET=")
				.append("eucksc")
				.toString();
		}
		else if (driver.equals(MYSQL))
		{
			// MYSQL, MYSQL5 and MYSQL5_STREAM all build this same URL; MYSQL differs only in its
			// driver class.
			return new StringBuffer("jdbc:mysql://")
				.append(ip)
				.append(":")
				.append(port)
				.append("/")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(MYSQL5))
		{
			return new StringBuffer("jdbc:mysql://")
				.append(ip)
				.append(":")
				.append(port)
				.append("/")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(MYSQL5_STREAM))
		{
			return new StringBuffer("jdbc:mysql://")
				.append(ip)
				.append(":")
				.append(port)
				.append("/")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(DB2_AS400))
		{
			// The AS400 URL carries no port, so DB_PORTNUM has no effect here.
			return new StringBuffer("jdbc:as400://")
				.append(ip)
				.append("/")
				.append(dbName)
				.append(";naming=sql")
				.toString();
		}
		else if (driver.equals(UNISQL))
		{
			// jdbc:unisql:<ip>:<port>:<dbname>:::
			return new StringBuffer("jdbc:unisql:")
				.append(ip)
				.append(":")
				.append(port)
				.append(":")
				.append(dbName)
				.append(":::")
				.toString();
		}
		else if (driver.equals(INFORMIX))
		{
			int index = dbName.indexOf('/');
			if (index == -1) throw new IllegalArgumentException("INFORMIX's <DB_NAME> must be supplied as <INFORMIX_SERVER>/<DATABASE_NAME>: " + dbName);

			// Only the first '/' splits; any later '/' stays in the database part, and trim drops
			// spaces around each part.
			String server = dbName.substring(0, index).trim();
			String dataBase = dbName.substring(index + 1).trim();

			// Rejects values such as "/sales" or "srv1/ " where one side is empty after trimming.
			if (server.length() == 0 || dataBase.length() == 0)
			{
				throw new IllegalArgumentException("INFORMIX's <DB_NAME> must be supplied as <INFORMIX_SERVER>/<DATABASE_NAME>: " + dbName);
			}

			// jdbc:informix-sqli://<ip>:<port>/<database>:INFORMIXSERVER=<server>;
			return new StringBuffer("jdbc:informix-sqli://")
				.append(ip)
				.append(":")
				.append(port)
				.append("/")
				.append(dataBase)
				.append(":INFORMIXSERVER=")
				.append(server)
				.append(";")
				.toString();
		}
		else if (driver.equals(DB2))
		{
			// jdbc:db2://DB2HOST:50000/DBNAME
			return new StringBuffer("jdbc:db2://")
				.append(ip)
				.append(":")
				.append(port)
				.append("/")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(DB2_CLI))
		{
			// The DB2_CLI URL holds only the database name, so ip and port are not used.
			return new StringBuffer("jdbc:db2:")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(POSTGRES))
		{
			// This URL carries host and database but no port, so DB_PORTNUM is not used for
			// POSTGRES.
			return new StringBuffer("jdbc:postgresql://")
				.append(ip)
				.append("/")
				.append(dbName)
				.toString();
		}
		else if (driver.equals(CUBRID))
		{
			// jdbc:CUBRID:<ip>:<port>:<dbname>:::
			return new StringBuffer("jdbc:CUBRID:")
				.append(ip)
				.append(":")
				.append(port)
				.append(":")
				.append(dbName)
				.append(":::")
				.toString();
		}
		else if (driver.equals(ALTIBASE))
		{
			// jdbc:Altibase://<ip>:<port>/<dbname>
			return new StringBuffer("jdbc:Altibase://")
				.append(ip)
				.append(":")
				.append(port)
				.append("/")
				.append(dbName)
				.toString();
		}

		// Reached for any driver name not matched above; the constructor rejects the resulting
		// null.
		return null;
	}
}
