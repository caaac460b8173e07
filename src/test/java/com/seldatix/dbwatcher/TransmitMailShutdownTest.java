/*
 * Checks the network side of a run: sending documents to an index listener over DQIR, report mails
 * through SMTP, and stopping a running collection through its shutdown port. Each test takes a
 * free local port and starts the other party there. That party is a child JVM running
 * stubs/IndexListener.java, a GreenMail server, or the collection on an executor thread. The test
 * then checks what the party received or how the run ended.
 */
package com.seldatix.dbwatcher;

import static com.seldatix.dbwatcher.Runs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.seldatix.dbwatcher.command.Shutdown;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransmitMailShutdownTest {

	@TempDir
	File dir;

	/**
	 * Binding port 0 lets the system pick an unused port. The socket is closed before the port is
	 * used.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * upd holds 2 and 3, and board has no row 3, so an incremental run sends one document and
	 * deletes B3. Row 1's non-ASCII title is sent only by full runs.
	 */
	private static String board(String db) throws Exception {
		sql(db, "CREATE TABLE board (id INT, title VARCHAR(50))", "INSERT INTO board VALUES (1, '하나'), (2, 'two')",
				"CREATE TABLE upd (id INT)", "INSERT INTO upd VALUES (2), (3)");
		return h2Ini(db) + "FULL_SQL_QUERY=SELECT id, title FROM board ORDER BY id\n"
				+ "INCREMENTAL_SQL_QUERY=SELECT id, title FROM board WHERE id IN (SELECT id FROM upd) ORDER BY id\n"
				+ "SELECT_UPDATE_QUERY=SELECT id FROM upd\nCLEAN_UPDATE_QUERY=DELETE FROM upd\n"
				+ "DOC_ID=B$ID$\nCHANGE_DOC_ID=B$1$\nINDEX_DATA=DOCID:$ID, TITLE:TITLE\n";
	}

	@Test
	void dqirTransmissionToTheIndexListener() throws Exception {
		int port = freePort();
		// The java launcher runs the single source file directly. Its first printed line shows it
		// is ready before the collection starts.
		Process listener = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IndexListener.java",
				String.valueOf(port)).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(listener.getInputStream(), "UTF-8"));
			assertEquals("Listening on port " + port, out.readLine());
			write(new File(dir, "dqir.ini"), board("dqir") + "TRANSMIT_PROTOCOL=DQIR\nHOSTNAME=localhost\nPORTNUM="
					+ port + "\nTRANSMIT_TIMEOUT=5000\n");

			assertEquals(1, run("-p", dir.getPath(), "-r", "record.properties", "dqir.ini"));

			StringBuilder printed = new StringBuilder();
			String line;
			// The listener prints until a line starting with delete:, which ends the loop and is
			// left out of printed.
			while ((line = out.readLine()) != null && !line.startsWith("delete:")) {
				printed.append(line).append('\n');
			}
			assertEquals("document 1\n  DOCID=B2\n  TITLE=two\ninsert: 1 document(s)\ndeleted B3\n", printed.toString());
			String record = read(new File(dir, "record.properties"));
			assertTrue(record.contains("modified=1") && record.contains("deleted=1") && record.contains("inserted=0"), record);
		} finally {
			listener.destroy();
		}

		// No party listens on the new free port, so the TRANSMIT_ settings lead to a connection
		// failure logged under NETWORK.
		write(new File(dir, "dqir.ini"), board("nolistener") + "TRANSMIT_PROTOCOL=DQIR\nTRANSMIT_HOSTNAME=localhost\n"
				+ "TRANSMIT_PORTNUM=" + freePort() + "\nFAILLOG=fail.log\n");
		assertEquals(-1, run("-i", "-p", dir.getPath(), "dqir.ini"));
		assertTrue(read(new File(dir, "fail.log")).contains("NETWORK> Cannot connect to the server: localhost\n"));
	}

	@Test
	void reportMails() throws Exception {
		int port = freePort();
		GreenMail mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// MailSender copies system properties, so this property sends the mail to GreenMail's
		// port. It is cleared in finally for the other tests.
		System.setProperty("mail.smtp.port", String.valueOf(port));
		try {
			String ini = new File(dir, "mail.ini").getPath();
			String settings = "TRANSMIT_PROTOCOL=FILE\nTRANSMIT_INSERT_FILENAME=out.txt\nSMTPNAME=localhost\n";
			write(new File(ini), board("mail") + settings + "REPORT_TO=a@example.test, b@example.test\nMAILREPORT=true\n");
			// GreenMail keeps one message for each of the two REPORT_TO addresses.
			assertEquals(2, run("-i", "-p", dir.getPath(), "mail.ini"));
			MimeMessage[] sent = mail.getReceivedMessages();
			assertEquals(2, sent.length);
			assertEquals("DbWatcher Success Report - " + ini, sent[0].getSubject());
			assertTrue(((String) sent[0].getContent()).contains("<font color=black>2</font>"));

			write(new File(ini), board("mail2").replace("FROM board ORDER", "FROM nothing ORDER") + settings
					+ "REPORT_TO=a@example.test\n");
			// The failed run with one address adds one message, 3 in all. The loop picks the fail
			// report among them.
			assertEquals(-1, run("-i", "-p", dir.getPath(), "mail.ini"));
			assertEquals(3, mail.getReceivedMessages().length);
			MimeMessage fail = null;
			for (MimeMessage m : mail.getReceivedMessages()) {
				fail = m.getSubject().equals("DbWatcher Fail Report - " + ini) ? m : fail;
			}
			String body = (String) fail.getContent();
			assertTrue(body.contains("<b>Executing main query was failed.<br>Table \"NOTHING\" not found"), body);

			// Without REPORT_TO a failed run sends nothing, so the count stays 3.
			write(new File(ini), board("mail3").replace("FROM board ORDER", "FROM nothing ORDER") + settings);
			assertEquals(-1, run("-i", "-p", dir.getPath(), "mail.ini"));
			assertEquals(3, mail.getReceivedMessages().length);
		} finally {
			System.clearProperty("mail.smtp.port");
			mail.stop();
		}
	}

	@Test
	void shutdownStopsARunningCollection() throws Exception {
		int port = freePort();
		// Creates the database so that the run's connection finds it.
		sql("long", "SELECT 1");
		// Five million rows keep the collection busy long enough to stop it midway.
		write(new File(dir, "long.ini"), h2Ini("long") + "TRANSMIT_PROTOCOL=FILE\nTRANSMIT_INSERT_FILENAME=out.txt\n"
				+ "FULL_SQL_QUERY=SELECT X FROM SYSTEM_RANGE(1, 5000000)\nDOC_ID=$X$\nINDEX_DATA=X:X\n");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<Integer> collection = executor.submit(() -> run("-i", "--port", String.valueOf(port), "-p",
					dir.getPath(), "long.ini"));
			File out = new File(dir, "out.txt.0000.UTF-8");
			// Output under way shows the collection is running. The collection ending before that
			// fails the test.
			while (out.length() == 0) {
				assertFalse(collection.isDone(), "the collection ended before it was stopped");
				Thread.sleep(10);
			}
			InetAddress outside = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
					.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
			if (outside != null) // the listener takes no request from another address of this machine
				assertThrows(ConnectException.class,
						() -> Shutdown.main(new String[] { outside.getHostAddress() + ":" + port }));
			Shutdown.main(new String[] { "localhost:" + port });

			// The stopped run must return -1 within 30 seconds, having written fewer blocks than
			// rows.
			assertEquals(-1, collection.get(30, TimeUnit.SECONDS));
			// Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one
			// is the number of blocks.
			long rows = read(out).split("\\(DQ_DOC\n", -1).length - 1;
			assertTrue(rows < 5000000, rows + " rows");
		} finally {
			executor.shutdownNow();
		}

		// An argument without a port is refused.
		assertEquals("Arguments with IP:PORT is required", assertThrows(IllegalArgumentException.class,
				() -> Shutdown.main(new String[] { "localhost" })).getMessage());
	}
}
