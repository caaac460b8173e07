/*
 * Checks the tools that turn database rows into index output, and their settings: ID composition,
 * field mapping, document text, list reading, output file rotation, JDBC URLs, job order and
 * property loading. Each test writes its ini text into the per-test temporary directory through
 * prop. DwProp also gets that directory, so "@file" values in the property test resolve against
 * it.
 */
package com.seldatix.dbwatcher.tool;

import static com.seldatix.dbwatcher.Runs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seldatix.dbwatcher.db.JdbcManager;
import com.seldatix.dbwatcher.ext.DbExtensionDummy;
import com.seldatix.dbwatcher.util.DwFileWriter;
import com.seldatix.dbwatcher.util.StringBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolRulesTest {

	@TempDir
	File dir;

	/**
	 * Writes the text under the given name in the temporary directory and loads it as a DwProp,
	 * with the directory passed along as the base.
	 */
	private DwProp prop(String name, String text) throws Exception {
		return new DwProp(write(new File(dir, name), text), dir);
	}

	@Test
	void idGeneratorJoinsTextAndColumnsAndRefusesNull() throws Exception {
		try (Connection c = h2("ids"); ResultSet rs = c.createStatement().executeQuery("SELECT 7 AS NUM, 'x' AS CODE")) {
			// The pattern mixes literal text, "$1$" for column number 1 (NUM) and "$code$" for a
			// column by name, where lower-case "code" matches CODE. The value arrays are 1-based
			// like the metadata, with slot 0 unused, so {null,"7","AB"} gives "P7-AB".
			IdGenerator generator = new IdGenerator(prop("i.ini", ""), null, rs.getMetaData(), "P$1$-$code$");
			assertEquals("P7-AB", generator.getId(new String[] { null, "7", "AB" }));
			// getUpdateId accepts an empty value and keeps the literal dash, giving "P7-". The
			// null value that follows makes getId throw.
			assertEquals("P7-", generator.getUpdateId(new String[] { null, "7", "" }));
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
					() -> generator.getId(new String[] { null, "7", null }));
			assertEquals("ID field cannot be composed with null column.", e.getMessage());
		}
	}

	@Test
	void mapperTakesIdColumnsAndExtensionAndRefusesBadColumns() throws Exception {
		String[] columns = { null, "ID", "TITLE" };
		// Each INDEX_DATA entry is NAME:source. "$ID" takes the record id passed to map ("B1"),
		// not the ID column. "title" names a column, "2" is a column number and "#summary" asks
		// the extension, which receives the upper-cased field "SUMMARY".
		Mapper mapper = new Mapper(prop("m.ini", "INDEX_DATA=DOCID:$ID, T:title, N:2, SUM:#summary\n"), columns);
		String[] record = new String[mapper.getIndexSize()];
		// Only getColumn is overridden, returning "field=TITLE value" from the row map, so the
		// fourth slot shows which field name the mapper asked for.
		mapper.map(record, "B1", new String[] { null, "1", "one" }, new DbExtensionDummy() {
			public String getColumn(String field, Map row) {
				return field + "=" + row.get("TITLE");
			}
		}, Collections.singletonMap("TITLE", "one"));
		assertArrayEquals(new String[] { "B1", "one", "one", "SUMMARY=one" }, record);
		assertArrayEquals(new String[] { "DOCID", "T", "N", "SUM" }, mapper.getNames());

		// Names are upper-cased before the lookup. With two real columns, number 3 is out of
		// range, and an entry without a colon is refused as malformed.
		assertEquals("Invalid column name: NOPE", assertThrows(IllegalArgumentException.class,
				() -> new Mapper(prop("m.ini", "INDEX_DATA=X:nope\n"), columns)).getMessage());
		assertEquals("Invalid column number: 3", assertThrows(IllegalArgumentException.class,
				() -> new Mapper(prop("m.ini", "INDEX_DATA=X:3\n"), columns)).getMessage());
		assertEquals("invalid INDEX_DATA format: X", assertThrows(IllegalArgumentException.class,
				() -> new Mapper(prop("m.ini", "INDEX_DATA=X\n"), columns)).getMessage());
	}

	@Test
	void dqDocWriterSplitsLinesOnCrLfAndLoneCr() {
		StringBuilder buffer = new StringBuilder(4);
		// Each named value becomes "(NAME", its lines each led by a space, and ")NAME". Both
		// "\r\n" and a lone "\r" split lines. The empty C still gets its brackets, while the null
		// D is left out entirely.
		DqDocWriter.bufferInsertDoc(buffer, 4, new String[] { "A", "B", "C", "D" },
				new String[] { "a\r\nb", "c\rd", "", null });
		assertEquals("(DQ_DOC\n(A\n a\n b\n)A\n(B\n c\n d\n)B\n(C\n)C\n)DQ_DOC\n", buffer.toString());
	}

	@Test
	void appendListSkipsBlankLinesAndDropsAnEmptyLastField() throws Exception {
		// Blank and whitespace-only lines are skipped, and lines and values come back trimmed. A
		// comma at the end of a line yields no extra value (null), but an empty field between
		// commas yields "".
		AppendList list = new AppendList(write(new File(dir, "list.txt"), " 1, x ,\n\n   \n2,,3\n"));
		list.open();
		try {
			assertEquals("1, x ,", list.nextLine());
			assertEquals("1", list.nextValue());
			assertEquals("x", list.nextValue());
			assertNull(list.nextValue());
			assertEquals("2,,3", list.nextLine());
			assertEquals("2", list.nextValue());
			assertEquals("", list.nextValue());
			assertEquals("3", list.nextValue());
			assertNull(list.nextLine());
		} finally {
			list.close();
		}
	}

	@Test
	void fileWriterStartsANewNumberedFilePastTheSize() throws Exception {
		// Six 10-character writes are expected to land in two files of three writes each, numbered
		// with four digits before the extension.
		DwFileWriter writer = new DwFileWriter(new File(dir, "out/insert.txt"), "UTF-8", 10);
		for (int i = 0; i < 6; i++) {
			writer.write("0123456789");
		}
		writer.close();
		assertEquals("012345678901234567890123456789", read(new File(dir, "out/insert.0000.txt")));
		assertEquals("012345678901234567890123456789", read(new File(dir, "out/insert.0001.txt")));
	}

	@Test
	void jdbcUrlsOfTheDriverTypes() throws Exception {
		String db = "DB_SERVER_IP=dbhost\nDB_NAME=shop\n";
		assertEquals("jdbc:postgresql://dbhost/shop", url(db + "DRIVER_TYPE=POSTGRES\nDB_PORTNUM=6000\n"));
		assertEquals("jdbc:mysql://127.0.0.1:3306/shop", url("DB_NAME=shop\nDRIVER_TYPE=MYSQL5\n"));
		assertEquals("jdbc:oracle:thin:@dbhost:1521:shop", url(db + "DRIVER_TYPE=ORACLE\n"));
		assertEquals("jdbc:inetdae7:dbhost:1433?charset=UTF-8&fetchsize=1024&database=shop",
				url(db + "DRIVER_TYPE=MSSQL\nDB_ENCODING=UTF-8\n"));
		assertEquals("jdbc:informix-sqli://dbhost:1533/shop:INFORMIXSERVER=ifx;",
				url("DB_SERVER_IP=dbhost\nDRIVER_TYPE=INFORMIX\nDB_NAME=ifx / shop\n"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> url(db + "DRIVER_TYPE=INFORMIX\n"))
				.getMessage().startsWith("INFORMIX's <DB_NAME> must be supplied as"));
		assertEquals("jdbc:h2:mem:x", url("DRIVER_TYPE=CUSTOM\nUSE_JDBC_URL=true\nJDBC_URL=jdbc:h2:mem:x\n"));
		assertEquals("JDBC URL is not specified.", assertThrows(IllegalArgumentException.class,
				() -> url(db + "DRIVER_TYPE=CUSTOM\n")).getMessage());
	}

	private String url(String ini) throws Exception {
		return new JdbcManager(prop("db.ini", ini)).getUrl();
	}

	@Test
	void jobQueueGivesAFreeConnectionFirst() throws Exception {
		JobQueue queue = new JobQueue();
		DwProp a = prop("a.ini", "DRIVER_TYPE=POSTGRES\nDB_NAME=a\nPASSWORD=secret\n");
		DwProp b = prop("b.ini", "DRIVER_TYPE=POSTGRES\nDB_NAME=b\n");
		queue.addJob(queue.new Job(a));
		queue.addJob(queue.new Job(a));
		queue.addJob(queue.new Job(a));
		queue.addJob(queue.new Job(b));

		// The first take picks a, the connection with the most queued jobs (three). While a is in
		// progress, b is next. The supplier hands back a finished job, and only one is handed
		// back, so getDoneJobs holds one.
		JobQueue.Job first = queue.takeJob(() -> null);
		assertSame(a, first.getProp(), "the connection with the most jobs goes first");
		assertSame(b, queue.takeJob(() -> null).getProp(), "then the connection nobody works on");
		assertSame(a, queue.takeJob(() -> first).getProp());
		assertSame(a, queue.takeJob(() -> null).getProp());
		assertNull(queue.takeJob(() -> null));
		assertEquals(1, queue.getDoneJobs().size());
		assertFalse(queue.toString().contains("secret"), queue.toString());
	}

	@Test
	void propAtFilesOldFilesAndDqirFallbacks() throws Exception {
		// "@q.sql" loads the block under the "--FULL_SQL_QUERY" marker, trimming each line and
		// dropping the trailing blank. The lower-case ini key still matches. A properties file
		// ending in ".old" reads "q.sql.old" instead.
		write(new File(dir, "q.sql"), "--FULL_SQL_QUERY\n  SELECT 1\n  FROM t\n\n");
		write(new File(dir, "q.sql.old"), "--FULL_SQL_QUERY\nSELECT 2\n");
		DwProp p = prop("p.ini", "full_sql_query=@q.sql\nINCREMENTAL_SQL_QUERY=@q.sql\nA=x\\ty\n");
		assertEquals("SELECT 1\nFROM t", p.getString("FULL_SQL_QUERY"));
		assertNull(p.getString("INCREMENTAL_SQL_QUERY", null), "no --KEY marker drops the key");
		assertEquals("x\ty", p.getString("A"));
		assertEquals("SELECT 2", prop("p.ini.old", "FULL_SQL_QUERY=@q.sql\n").getString("FULL_SQL_QUERY"));

		// Under DQIR, unprefixed HOSTNAME, PORTNUM and TRANSMIT_TIMEOUT serve as the TRANSMIT_
		// values. An explicit TRANSMIT_HOSTNAME is used as given, and without PORTNUM the port
		// stays unset.
		p = prop("n.ini", "TRANSMIT_PROTOCOL=DQIR\nHOSTNAME=indexer\nPORTNUM=7000\nTRANSMIT_TIMEOUT=50\n");
		assertEquals("indexer", p.getString("TRANSMIT_HOSTNAME"));
		assertEquals(7000, p.getInt("TRANSMIT_PORTNUM"));
		assertEquals(50, p.getInt("TRANSMIT_TIMEOUT"));
		p = prop("n.ini", "TRANSMIT_PROTOCOL=DQIR\nTRANSMIT_HOSTNAME=own\n");
		assertEquals("own", p.getString("TRANSMIT_HOSTNAME"));
		assertNull(p.getString("TRANSMIT_PORTNUM", null));
	}
}
