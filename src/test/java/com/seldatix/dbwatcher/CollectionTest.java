package com.seldatix.dbwatcher;

import static com.seldatix.dbwatcher.Runs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectionTest {

	@TempDir
	File dir;

	@Test
	void fullCollectionWritesDqDocs() throws Exception {
		sql("full", "CREATE TABLE board (id INT, title VARCHAR(50), body VARCHAR(200))",
				"INSERT INTO board VALUES (1, 'Hello', 'line one\nline two'), (2, 'Bye', NULL)");
		write(new File(dir, "full.ini"), h2Ini("full")
				+ "TRANSMIT_PROTOCOL=FILE\nTRANSMIT_INSERT_FILENAME=out/insert.txt\n"
				+ "FULL_SQL_QUERY=SELECT id, title, body FROM board ORDER BY id\n"
				+ "DOC_ID=B$ID$\nINDEX_DATA=DOCID:$ID, TITLE:TITLE, BODY:3\n");

		assertEquals(2, run("-i", "-p", dir.getPath(), "full.ini"));

		assertEquals("(DQ_DOC\n(DOCID\n B1\n)DOCID\n(TITLE\n Hello\n)TITLE\n(BODY\n line one\n line two\n)BODY\n)DQ_DOC\n"
				+ "(DQ_DOC\n(DOCID\n B2\n)DOCID\n(TITLE\n Bye\n)TITLE\n(BODY\n)BODY\n)DQ_DOC\n",
				read(new File(dir, "out/insert.txt.0000.UTF-8")));
	}
}
