/*
 * Runs DbWatcher from start to finish against H2 in-memory databases and a temporary folder, then
 * checks what it leaves behind: documents, emptied update tables, logs, record and status files,
 * and its refusal of bad arguments. Each test builds ini text from Runs.h2Ini plus collection
 * settings, writes it under dir, and calls Runs.run with -p dir. It then compares the return value
 * and the files under dir. The return value is the number of documents written to the insert file,
 * or -1 on failure. Each test uses its own database name because DB_CLOSE_DELAY=-1 keeps an H2
 * database alive after its last connection, so a shared name would share tables.
 */
package com.seldatix.dbwatcher;

import static com.seldatix.dbwatcher.Runs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectionTest {

	/**
	 * JUnit fills this with a new folder for each test. Passed as the -p prefix, it holds every
	 * relative path the ini files name, such as out/, log/ and conf/.
	 */
	@TempDir
	File dir;

	/**
	 * DOC_ID makes a document id from B and the ID column. The delete file gets B and each id from
	 * SELECT_UPDATE_QUERY that the incremental query does not find, as B3 in the incremental test.
	 */
	private static final String FILE_OUT = "TRANSMIT_PROTOCOL=FILE\nTRANSMIT_INSERT_FILENAME=out/insert.txt\n"
			+ "TRANSMIT_DELETE_FILENAME=out/delete.txt\nDOC_ID=B$ID$\nCHANGE_DOC_ID=B$1$\nINDEX_DATA=DOCID:$ID, TITLE:TITLE\n";

	/** A board with rows 1 and 2, an empty update table upd and a change log holding 2 and 3. */
	private static String board(String db) throws Exception {
		sql(db, "CREATE TABLE board (id INT, title VARCHAR(50))", "INSERT INTO board VALUES (1, 'one'), (2, 'two')",
				"CREATE TABLE upd (id INT)", "CREATE TABLE log (id INT)", "INSERT INTO log VALUES (2), (3)");
		// INSERT_UPDATE_QUERY1 copies the log ids 2 and 3 into upd, and INSERT_UPDATE_QUERY2
		// empties log. CLEAN_UPDATE_QUERY1 is expected to leave upd empty after the run.
		return h2Ini(db) + FILE_OUT + "FULL_SQL_QUERY=SELECT id, title FROM board ORDER BY id\n"
				+ "INCREMENTAL_SQL_QUERY=SELECT id, title FROM board WHERE id IN (SELECT id FROM upd) ORDER BY id\n"
				+ "INSERT_UPDATE_QUERY1=INSERT INTO upd SELECT id FROM log\nINSERT_UPDATE_QUERY2=DELETE FROM log\n"
				+ "SELECT_UPDATE_QUERY=SELECT id FROM upd\nCLEAN_UPDATE_QUERY1=DELETE FROM upd\n";
	}

	private static String doc(String id, String title) {
		// The exact text of one block in the insert file: each field opens with (NAME, has its
		// value on a line led by one space, and closes with )NAME.
		return "(DQ_DOC\n(DOCID\n " + id + "\n)DOCID\n(TITLE\n " + title + "\n)TITLE\n)DQ_DOC\n";
	}

	/**
	 * Used to check that the update and clean-up queries really emptied a table.
	 */
	private static int count(String db, String table) throws Exception {
		try (Connection c = h2(db); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private Properties record() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "record.properties"))) {
			p.load(in);
		}
		return p;
	}

	@Test
	void fullCollectionWritesDqDocs() throws Exception {
		// Row 1 has a body with a line break, and row 2 has NULL body and data, so the test covers
		// multi-line and empty fields.
		sql("full", "CREATE TABLE board (id INT, title VARCHAR(50), body VARCHAR(200), data VARBINARY(8))",
				"INSERT INTO board VALUES (1, 'Hello', 'line one\nline two', X'4142'), (2, 'Bye', NULL, NULL)");
		// BODY:3 picks the third select column, body, by position, while DATA:DATA picks by name.
		write(new File(dir, "full.ini"), h2Ini("full")
				+ "TRANSMIT_PROTOCOL=FILE\nTRANSMIT_INSERT_FILENAME=out/insert.txt\n"
				+ "FULL_SQL_QUERY=SELECT id, title, body, data FROM board ORDER BY id\n"
				+ "DOC_ID=B$ID$\nINDEX_DATA=DOCID:$ID, TITLE:TITLE, BODY:3, DATA:DATA\n");

		// -i selects FULL_SQL_QUERY, so both rows are written and the run returns 2. The output
		// name gets the suffix .0000 and the ENCODING value.
		assertEquals(2, run("-i", "-p", dir.getPath(), "full.ini"));

		// Each line of a multi-line value gets its own leading space, and a NULL column leaves the
		// field with open and close lines only.
		assertEquals("(DQ_DOC\n(DOCID\n B1\n)DOCID\n(TITLE\n Hello\n)TITLE\n(BODY\n line one\n line two\n)BODY\n"
				+ "(DATA\n AB\n)DATA\n)DQ_DOC\n"
				+ "(DQ_DOC\n(DOCID\n B2\n)DOCID\n(TITLE\n Bye\n)TITLE\n(BODY\n)BODY\n(DATA\n)DATA\n)DQ_DOC\n",
				read(new File(dir, "out/insert.txt.0000.UTF-8")));
	}

	@Test
	void incrementalCollectionWritesChangedAndDeletedIds() throws Exception {
		write(new File(dir, "inc.ini"), board("inc"));

		// Without -i the incremental path runs. upd holds 2 and 3, board has only row 2 of those,
		// so one document is written and id 3 goes to the delete file.
		assertEquals(1, run("-p", dir.getPath(), "-r", "record.properties", "inc.ini"));

		assertEquals(doc("B2", "two"), read(new File(dir, "out/insert.txt.0000.UTF-8")));
		assertEquals("B3\n", read(new File(dir, "out/delete.txt.0000.UTF-8")));
		assertEquals(0, count("inc", "upd"));
		assertEquals(0, count("inc", "log"));
		// The record counts this run as 0 inserted, 1 modified and 1 deleted, matching the two
		// output files.
		Properties record = record();
		assertEquals("0", record.getProperty("inserted"));
		assertEquals("1", record.getProperty("modified"));
		assertEquals("1", record.getProperty("deleted"));
	}

	@Test
	void appendListFileFillsTheUpdateTable() throws Exception {
		// INSERT_FROM_FILE_QUERY binds each id from the -a list file to the ? parameter.
		write(new File(dir, "app.ini"), board("app") + "INSERT_FROM_FILE_QUERY=INSERT INTO upd (id) VALUES (?)\n");
		// The blank line is expected to be skipped and the padded 5 trimmed, so upd gets 1 and 5.
		write(new File(dir, "list.txt"), "1\n\n  5 \n");

		// Row 1 exists and is collected, while 5 has no board row and is deleted.
		// INSERT_UPDATE_QUERY never runs, so log keeps its two rows.
		assertEquals(1, run("-p", dir.getPath(), "-a", "list.txt", "app.ini"));

		assertEquals(doc("B1", "one"), read(new File(dir, "out/insert.txt.0000.UTF-8")));
		assertEquals("B5\n", read(new File(dir, "out/delete.txt.0000.UTF-8")));
		assertEquals(2, count("app", "log"), "INSERT_UPDATE_QUERY is not run with -a");
	}

	@Test
	void logsHoldTheNamedTypesAndFailures() throws Exception {
		// DEBUG_MODE lists the message types the LOG file takes. EXTENSION and DATA_PROCESS are
		// left out, so the asserts check they never appear.
		write(new File(dir, "log.ini"), board("log") + "LOG=log/run.log\nDEBUG_MODE=SQL_QUERY,INFO\n");
		run("-i", "-p", dir.getPath(), "log.ini");

		String log = read(new File(dir, "log/run.log"));
		assertTrue(log.contains("[1:log.ini] SQL_QUERY> SELECT id, title FROM board ORDER BY id\n"), log);
		assertTrue(log.contains("[1:log.ini] INFO> URL: jdbc:h2:mem:log"), log);
		assertFalse(log.contains("EXTENSION>") || log.contains("DATA_PROCESS>"), log);

		// A fresh database and a query on a missing table make the main query fail. FAILLOG then
		// gets the message and each stack trace line, both tagged with the type.
		write(new File(dir, "log.ini"), board("log2").replace("FROM board ORDER", "FROM nothing ORDER")
				+ "FAILLOG=log/fail.log\n");
		assertEquals(-1, run("-i", "-p", dir.getPath(), "log.ini"));

		String fail = read(new File(dir, "log/fail.log"));
		assertTrue(fail.contains("SQL_QUERY> Executing main query was failed.\n"), fail);
		assertTrue(fail.contains("SQL_QUERY> \tat org.h2."), fail);
	}

	@Test
	void recordFileOnlyAfterASuccessfulRun() throws Exception {
		write(new File(dir, "rec.ini"), board("rec"));
		assertEquals(2, run("-i", "-p", dir.getPath(), "-r", "record.properties", "rec.ini"));
		assertEquals("2", record().getProperty("inserted"));
		assertEquals("0", record().getProperty("deleted"));

		// The file from the successful run is removed first, so its absence afterwards shows the
		// failed run wrote none.
		Files.delete(new File(dir, "record.properties").toPath());
		write(new File(dir, "rec.ini"), board("rec2").replace("FROM board ORDER", "FROM nothing ORDER"));
		assertEquals(-1, run("-i", "-p", dir.getPath(), "-r", "record.properties", "rec.ini"));
		assertFalse(new File(dir, "record.properties").exists());
	}

	@Test
	void indexStatusHoldsTheCollectedCountInTheServerByteOrder() throws Exception {
		// The status file is 32 bytes. Bytes 8 to 11 hold the collected count, 2, lowest byte
		// first when SERVER_ENDIAN=LITTLE.
		write(new File(dir, "st.ini"), board("st") + "WRITE_INDEX_STATUS=true\nSERVER_ENDIAN=LITTLE\n");
		run("-i", "-p", dir.getPath(), "st.ini");
		byte[] status = Files.readAllBytes(new File(dir, "conf/indexd.status").toPath());
		assertEquals(32, status.length);
		assertArrayEquals(new byte[] { 2, 0, 0, 0 }, java.util.Arrays.copyOfRange(status, 8, 12));

		// Without SERVER_ENDIAN the same count comes out highest byte first.
		write(new File(dir, "st.ini"), board("st2") + "WRITE_INDEX_STATUS=true\n");
		run("-i", "-p", dir.getPath(), "st.ini");
		status = Files.readAllBytes(new File(dir, "conf/indexd.status").toPath());
		assertArrayEquals(new byte[] { 0, 0, 0, 2 }, java.util.Arrays.copyOfRange(status, 8, 12));
	}

	@Test
	void severalIniFilesOnThreadsAndOldFiles() throws Exception {
		String base = board("multi");
		write(new File(dir, "inis/a.ini"), base);
		// b.ini gets its own output files, since two ini files with one insert file are refused.
		write(new File(dir, "inis/b.ini"), base.replace("out/insert.txt", "out/b.txt").replace("out/delete.txt", "out/b.del"));
		// A folder argument runs every ini in it, here on two threads. The return value sums both
		// runs: 2 + 2 = 4.
		assertEquals(4, run("-i", "-t", "2", "-p", dir.getPath(), "inis"));
		assertEquals(doc("B1", "one") + doc("B2", "two"), read(new File(dir, "out/insert.txt.0000.UTF-8")));
		assertEquals(doc("B1", "one") + doc("B2", "two"), read(new File(dir, "out/b.txt.0000.UTF-8")));

		// The incremental query becomes @q.sql, and its old text is turned into a # comment line.
		String old = board("old").replace("INCREMENTAL_SQL_QUERY=", "INCREMENTAL_SQL_QUERY=@q.sql\n#");
		write(new File(dir, "old.ini"), old.replace("out/insert.txt", "out/new.txt"));
		write(new File(dir, "old.ini.old"), old);
		write(new File(dir, "q.sql.old"), "--INCREMENTAL_SQL_QUERY\nSELECT id, UPPER(title) AS title FROM board WHERE id IN (SELECT id FROM upd)\n");
		// old.ini names out/new.txt and its q.sql does not exist, yet the run is expected to use
		// old.ini.old and q.sql.old. It writes the upper-cased title to out/insert.txt and never
		// creates new.txt.
		assertEquals(1, run("-p", dir.getPath(), "old.ini"));
		assertEquals(doc("B2", "TWO"), read(new File(dir, "out/insert.txt.0000.UTF-8")));
		assertFalse(new File(dir, "out/new.txt.0000.UTF-8").exists());
	}

	@Test
	void badArgumentsAndSettingsAreRefused() throws Exception {
		String p = dir.getPath();
		String rules = board("rules");
		write(new File(dir, "a.ini"), rules);
		// Each case is refused before collecting anything, with the message start shown.
		assertRefused("A duplicated argument: -i", "-i", "-i", "-p", p, "a.ini");
		assertRefused("A duplicated argument: --port", "--port", "7001", "--port", "7002", "-p", p, "a.ini");
		// -a with a list file that this test never wrote is refused with the usage text.
		assertRefused("Usage: [-i]", "-a", "list.txt", "-p", p, "a.ini");
		assertRefused("'missing.ini' is not exist.", "-p", p, "missing.ini");

		write(new File(dir, "b.ini"), rules.replace("out/delete.txt", "out/b.del"));
		// Two ini files that differ only in their delete file still share an insert file, so the
		// run is refused.
		assertRefused("Duplicated insert file is not allowed: insert.txt", "-i", "-p", p, "a.ini", "b.ini");
		write(new File(dir, "b.ini"), h2Ini("rules") + FILE_OUT);
		assertRefused("An empty query is not allowed: FULL_SQL_QUERY", "-i", "-p", p, "b.ini");
		write(new File(dir, "b.ini"), rules.replace("USE_JDBC_URL=true", ""));
		assertRefused("USE_JDBC_URL should be specified if DRIVER_TYPE is custom.", "-i", "-p", p, "b.ini");
	}

	/**
	 * Only the start of the message is compared, so a refusal may add detail after it.
	 */
	private static void assertRefused(String message, String... args) {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run(args));
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}

	@Test
	void sqlFromAtFilesAndContinuedLines() throws Exception {
		// FULL_SQL_QUERY is loaded from q.sql, and INDEX_DATA goes on after a trailing backslash
		// onto an indented second line.
		write(new File(dir, "at.ini"), board("at").replace("FULL_SQL_QUERY=SELECT id, title FROM board ORDER BY id",
				"FULL_SQL_QUERY=@q.sql").replace("INDEX_DATA=DOCID:$ID, TITLE:TITLE", "INDEX_DATA=DOCID:$ID,\\\n    TITLE:TITLE"));
		// The section heading is matched regardless of case and surrounding spaces. It is expected
		// to run up to the blank line, so SELECT 1 of the OTHER section and the trailing SELECT 0
		// stay out.
		write(new File(dir, "q.sql"), "-- OTHER\nSELECT 1\n\n  -- full_sql_query \nSELECT id, title\n  FROM board WHERE id = 2\n\nSELECT 0\n");

		assertEquals(1, run("-i", "-p", dir.getPath(), "at.ini"));
		assertEquals(doc("B2", "two"), read(new File(dir, "out/insert.txt.0000.UTF-8")));
	}
}
