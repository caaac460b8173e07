/*
 * Checks extension classes named by CUSTOM_CLASS and three command-line tools: CommandWrapper,
 * TrailingSpaceChecker and EncodingConverter. Extension tests run a collection on H2 as
 * CollectionTest does and read the insert and delete files. Tool tests either call a main method
 * directly while capturing standard output or error, or start the tool in a child JVM and read
 * what it prints and its exit code.
 */
package com.seldatix.dbwatcher;

import static com.seldatix.dbwatcher.Runs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seldatix.dbwatcher.command.TrailingSpaceChecker;
import com.seldatix.dbwatcher.ext.DbExtensionDummy;
import com.seldatix.dbwatcher.util.EncodingConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.DBBridge;
import unnamed.DBExtension;

public class ExtensionToolsTest {

	@TempDir
	File dir;

	/** Makes ids from ID, skips the row titled "skip" and sums up TITLE and WRITER. */
	public static class Summary extends DbExtensionDummy {
		public boolean validData(Map row) {
			return !"skip".equals(row.get("TITLE"));
		}

		public String getID(Map row) {
			return "E" + row.get("ID");
		}

		public String getUpdateID(Map row) {
			return "E" + row.get("ID");
		}

		/**
		 * field is the name written after # in INDEX_DATA, here SUMMARY.
		 */
		public String getColumn(String field, Map row) {
			return field + ": " + row.get("TITLE") + " / " + row.get("WRITER");
		}
	}

	/** An old-style extension that counts the board rows through the bridge when it starts. */
	public static class Legacy implements DBExtension {
		/**
		 * Static so the test can see that the run called stop on the instance it created.
		 */
		static boolean stopped;
		private String rows;

		/**
		 * Reads the board row count through the bridge's connection and keeps it for getColumn.
		 * Any failure makes start return false.
		 */
		public boolean start(DBBridge bridge) {
			try (ResultSet rs = bridge.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM board")) {
				rs.next();
				rows = rs.getString(1);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public boolean stop(DBBridge bridge) {
			stopped = true;
			return true;
		}

		public boolean validData(Map row) {
			return true;
		}

		public String getID(Map row) {
			return "L" + row.get("ID");
		}

		public String getUpdateID(Map row) {
			return "L" + row.get("ID");
		}

		public String getColumn(String field, Map row) {
			return rows + " rows";
		}
	}

	/**
	 * start returns false, which the run is expected to report as a failed start.
	 */
	public static class Refusing extends DbExtensionDummy {
		public boolean start(DbBridge bridge) {
			return false;
		}
	}

	/**
	 * upd holds 1, 2 and 4: row 2 is titled skip, and row 4 does not exist. $USE_CUSTOM$ leaves
	 * both document ids to the extension.
	 */
	private String board(String db, String extension) throws Exception {
		sql(db, "CREATE TABLE board (id INT, title VARCHAR(50), writer VARCHAR(20))",
				"INSERT INTO board VALUES (1, 'one', 'kim'), (2, 'skip', 'lee'), (3, 'three', 'park')",
				"CREATE TABLE upd (id INT)", "INSERT INTO upd VALUES (1), (2), (4)");
		return h2Ini(db) + "TRANSMIT_PROTOCOL=FILE\nTRANSMIT_INSERT_FILENAME=out/insert.txt\n"
				+ "TRANSMIT_DELETE_FILENAME=out/delete.txt\nCUSTOM_CLASS=" + extension + "\n"
				+ "FULL_SQL_QUERY=SELECT id, title, writer FROM board ORDER BY id\n"
				+ "INCREMENTAL_SQL_QUERY=SELECT id, title, writer FROM board WHERE id IN (SELECT id FROM upd) ORDER BY id\n"
				+ "SELECT_UPDATE_QUERY=SELECT id FROM upd\nDOC_ID=$USE_CUSTOM$\nCHANGE_DOC_ID=$USE_CUSTOM$\n"
				+ "INDEX_DATA=DOCID:$ID, SUMMARY:#SUMMARY\n";
	}

	private static String doc(String id, String summary) {
		return "(DQ_DOC\n(DOCID\n " + id + "\n)DOCID\n(SUMMARY\n " + summary + "\n)SUMMARY\n)DQ_DOC\n";
	}

	@Test
	void extensionMakesIdsSkipsRowsAndFillsFields() throws Exception {
		write(new File(dir, "ext.ini"), board("ext", Summary.class.getName()));

		// The incremental run writes only row 1. Row 2 is refused by validData and row 4 is
		// missing, so both become delete ids.
		assertEquals(1, run("-p", dir.getPath(), "ext.ini"));

		assertEquals(doc("E1", "SUMMARY: one / kim"), read(new File(dir, "out/insert.txt.0000.UTF-8")));
		String deleted = read(new File(dir, "out/delete.txt.0000.UTF-8"));
		// The two delete ids may come in either order.
		assertTrue(deleted.equals("E2\nE4\n") || deleted.equals("E4\nE2\n"), deleted);
	}

	@Test
	void legacyExtensionSeesTheConnection() throws Exception {
		write(new File(dir, "legacy.ini"), board("legacy", Legacy.class.getName()));
		Legacy.stopped = false;

		// -i collects all three rows, since Legacy refuses none. Every SUMMARY field holds the
		// count read in start.
		assertEquals(3, run("-i", "-p", dir.getPath(), "legacy.ini"));

		assertEquals(doc("L1", "3 rows") + doc("L2", "3 rows") + doc("L3", "3 rows"),
				read(new File(dir, "out/insert.txt.0000.UTF-8")));
		assertTrue(Legacy.stopped);
	}

	@Test
	void badExtensionsEndTheRunWithTheirMessage() throws Exception {
		// Covers a class that is no extension, a class that does not exist, and an extension whose
		// start fails. Each must end the run with -1 and print its exception first on standard
		// error.
		assertFailure("String", "java.lang.IllegalArgumentException: Class is not a DBExtension: java.lang.String is not a proper extension.");
		assertFailure("no.Such", "java.lang.IllegalArgumentException: Class is not found: no.Such");
		assertFailure(Refusing.class.getName(), "com.seldatix.dbwatcher.tool.DwException: Start "
				+ "com.seldatix.dbwatcher.ext.DbExtension instance was failed: " + Refusing.class.getName());
	}

	private void assertFailure(String extension, String error) throws Exception {
		// The database name takes the name's length to stay apart: bad6 for String and bad7 for
		// no.Such. The bare String becomes java.lang.String so that the class loads but is no
		// extension.
		write(new File(dir, "bad.ini"), board("bad" + extension.length(), extension.replace("String", "java.lang.String")));
		String err = captured(false, () -> assertEquals(-1, run("-i", "-p", dir.getPath(), "bad.ini")));
		assertTrue(err.startsWith(error + "\n"), err);
	}

	interface Action {
		void run() throws Exception;
	}

	/** What the action printed on standard output (or error). */
	private static String captured(boolean out, Action action) throws Exception {
		PrintStream old = out ? System.out : System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(bytes, true, "UTF-8");
		if (out) {
			System.setOut(stream);
		} else {
			System.setErr(stream);
		}
		try {
			action.run();
		} finally {
			if (out) {
				System.setOut(old);
			} else {
				System.setErr(old);
			}
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Starts a new JVM with this JVM's class path, its standard error merged into standard output.
	 */
	private static Process java(String... args) throws Exception {
		String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, command, 3, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/**
	 * Reads until the child closes its output, so it returns once the process has ended its
	 * printing.
	 */
	private static String output(Process process) throws Exception {
		return new String(process.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	void commandWrapperPassesTheReturnCodeAndCutsALongCommand() throws Exception {
		File script = write(new File(dir, "three.sh"), "echo hello\nexit 3\n");
		// A one-minute limit lets the script finish. Its output passes through, then come Runtime
		// and the script's code 3, which also becomes the wrapper's exit code.
		Process p = java("com.seldatix.dbwatcher.command.CommandWrapper", "1m", "sh " + script.getPath());
		String out = output(p);
		assertEquals(3, p.waitFor());
		assertTrue(out.startsWith("hello\n\nRuntime: ") && out.endsWith("ms\nReturn Code: 3\n"), out);

		File marker = new File(dir, "marker");
		// The background subshell would make marker after three seconds. The one-second limit
		// interrupts first, and the code -1 appears as exit status 255.
		script = write(new File(dir, "child.sh"), "(sleep 3; touch " + marker.getPath() + ") &\nwait\n");
		p = java("unnamed.CommandWrapper", "1s", "sh " + script.getPath());
		out = output(p);
		assertEquals(255, p.waitFor());
		assertTrue(out.contains("ms with interruption.\nReturn Code: -1\n"), out);
		// Waiting past those three seconds shows the subshell was destroyed along with the script.
		Thread.sleep(4000);
		assertFalse(marker.exists());

		// 90 has no h, m or s unit, so it is refused with the usage text and exit status 255.
		p = java("com.seldatix.dbwatcher.command.CommandWrapper", "90", "sleep 1");
		out = output(p);
		assertEquals(255, p.waitFor());
		assertTrue(out.startsWith("Usage: timeOut in [#h][#m][#s], # is a non-negative number\n"
				+ "java.lang.IllegalArgumentException: Unknown arguments: 90"), out);
	}

	@Test
	void trailingSpaceCheckerNamesTheValues() throws Exception {
		// Only values ending in a space or a tab are reported, each shown in brackets. 2 hits come
		// from the 2 files, and b.ini has none.
		write(new File(dir, "a.ini"), "DB_NAME=board \nSMTPNAME=mail\t\nUSERNAME=sa\n");
		write(new File(dir, "b.ini"), "DB_NAME=board\n");

		String out = captured(true, () -> TrailingSpaceChecker.main(new String[] { "-i", "-p", dir.getPath(), "a.ini", "b.ini" }));

		assertTrue(out.contains("\tDB_NAME: [board ]\n") && out.contains("\tSMTPNAME: [mail\t]\n"), out);
		assertFalse(out.contains("USERNAME"), out);
		assertTrue(out.endsWith("- Total 2 found from 2 file(s)\n"), out);
	}

	@Test
	void encodingConverterByExtensionNames() throws Exception {
		// The encodings come from the file extensions MS949 and UTF-8, unless third and fourth
		// arguments name them.
		String text = "안녕하세요, 세계\n둘째 줄\n";
		File in = new File(dir, "x.MS949");
		Files.write(in.toPath(), text.getBytes(Charset.forName("MS949")));
		File out = new File(dir, "y.UTF-8");

		EncodingConverter.main(new String[] { in.getPath(), out.getPath() });

		assertEquals(text, read(out));
		assertEquals("An unsupported encoding: NOPE", assertThrows(IllegalArgumentException.class,
				() -> EncodingConverter.main(new String[] { in.getPath(), out.getPath(), "MS949", "NOPE" })).getMessage());
		assertEquals("An input file and output file are same.", assertThrows(IllegalArgumentException.class,
				() -> EncodingConverter.main(new String[] { in.getPath(), in.getPath() })).getMessage());
		// The output path differs only by /./, so it is the same file and is still refused.
		assertEquals("An input file and output file are same.", assertThrows(IllegalArgumentException.class,
				() -> EncodingConverter.main(new String[] { in.getPath(), dir + "/./x.MS949" })).getMessage());
		// The refused runs must leave the input unchanged.
		assertEquals(text, new String(Files.readAllBytes(in.toPath()), "MS949"));
	}
}
