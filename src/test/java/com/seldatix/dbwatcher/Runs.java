package com.seldatix.dbwatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test helper: H2 databases, ini files and runs started the way DbWatcher.main starts them.
 */
public final class Runs {

	/** ini lines that reach the H2 in-memory database of that name. */
	public static String h2Ini(String db) {
		return "DRIVER_TYPE=CUSTOM\nUSE_JDBC_URL=true\nDRIVER_CLASS=org.h2.Driver\n"
				+ "JDBC_URL=jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1\nUSERNAME=sa\nENCODING=UTF-8\n";
	}

	public static Connection h2(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
	}

	public static void sql(String db, String... statements) throws SQLException {
		try (Connection c = h2(db); Statement s = c.createStatement()) {
			for (String sql : statements) {
				s.execute(sql);
			}
		}
	}

	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** parse, constructor, open, start, close: what main does, without System.exit. */
	public static int run(String... args) throws Exception {
		DbWatcher.Arguments a = DbWatcher.parse(args);
		DbWatcher watcher = new DbWatcher(a.threadFactor, a.initialize, a.prefix, a.appendListFile, a.iniFiles,
				a.recordFile, a.port);
		watcher.open();
		try {
			return watcher.start();
		} finally {
			watcher.close();
		}
	}
}
