/*
 * Writes log lines for one data source, each line prefixed with the source name and the message
 * type. slog() writes debug messages only when the type's bit was enabled by the DEBUG_MODE
 * property list. flog() writes failure messages, with an optional stack trace, to the failure log
 * after a timestamp line. VERBOSE_MODE also echoes lines to standard output or standard error.
 * Writes to either logger are synchronized on that logger, so threads sharing it do not
 * interleave.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.util.ErrorHandler;
import com.seldatix.dbwatcher.util.Logger;
import com.seldatix.dbwatcher.util.StringBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

/**
 * 로그 관련 클래스
 * 
 */
public class DwLogger {
	public static final int LEVEL_TRACE = 0;
	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_WARNING = 3;
	public static final int LEVEL_ERROR = 4;
	public static final int LEVEL_FATAL = 5;

	public static final int DEFAULT_LEVEL = LEVEL_ERROR;

	public static final String KEY_ALL = "ALL";

	// debug
	public static final String KEY_PROGRESS = "PROGRESS";
	public static final String KEY_EXTENSION = "EXTENSION";
	public static final String KEY_DATA_PROCESS = "DATA_PROCESS";
	public static final String KEY_NETWORK = "NETWORK";
	public static final String KEY_SQL_QUERY = "SQL_QUERY";
	public static final String KEY_INFO = "INFO";

	/**
	 * Each type is a distinct bit, so enabled types combine with OR into debug and are tested with
	 * AND. getTypeName() accepts only a single bit, so a combined value such as INFO|NETWORK (5)
	 * throws there.
	 */
	public static final int INFO = 1 << 0;
	public static final int SQL_QUERY = 1 << 1;
	public static final int NETWORK = 1 << 2;
	public static final int DATA_PROCESS = 1 << 3;
	public static final int EXTENSION = 1 << 4;
	public static final int PROGRESS = 1 << 5;

	private static final PrintStream STDOUT = System.out;
	private static final PrintStream STDERR = System.err;

	private static final char NEW_LINE = '\n';

	private final Logger log;
	private final Logger failLog;
	private final int debug;
	private final boolean verbose;
	private final String name;

	/**
	 * Puts header before every line of msg and joins the lines with '\n'. For example, header "db1
	 * INFO> " and msg "a\nb" give "db1 INFO> a\ndb1 INFO> b", and an empty msg gives "".
	 */
	public static String format(String header, String msg) {
		BufferedReader br;
		String line;
		StringBuilder sb;

		sb = new StringBuilder(msg.length());
		br = new BufferedReader(new StringReader(msg));

		try {
			line = null;
			while ((line = br.readLine()) != null)
				sb.append(header).append(line).append(NEW_LINE);
			// Drops the newline added after the last line, so the result has no trailing line
			// break.
			if (sb.length() > 0)
				sb.setLength(sb.length() - 1);
		} catch (IOException e) {
			// unreachable.
			ErrorHandler.getInstance().fatal(e);
		}
		return sb.toString();
	}

	public DwLogger(String dataSourceName, Logger log, Logger failLog, DwProp prop) {
		this.log = log;
		this.failLog = failLog;

		this.verbose = prop.getBoolean("VERBOSE_MODE");

		// DEBUG_MODE
		debug = setDebugFlag(prop);
		this.name = dataSourceName;
	}

	public boolean flog(int type, String msg) {
		return flog(type, msg, null);
	}

	public boolean flog(int type, String msg, Exception e) {
		// Returns false only when there is neither a failure log nor verbose output to write to.
		if (failLog == null && !verbose)
			return false;

		String typeName = getTypeName(type);
		
		// The stack trace goes after a newline inside the formatted text, so every trace line also
		// gets the prefix.
		String line = format(name + " " + typeName + "> ", msg + (e != null ? NEW_LINE + stackTraceToString(e) : ""));
		if (verbose)
			STDERR.println(line);

		if (failLog != null) {
			// Holding the lock keeps the date line and its message together when several threads
			// share one failure log.
			synchronized (failLog) {
				failLog.write(String.valueOf(new Date()));
				failLog.write(line);
			}
		}
		return true;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public boolean slog(int type, String msg) {
		// Returns false for types not enabled, before any formatting; it still returns true for
		// enabled types when there is nowhere to write.
		if ((debug & type) == 0)
			return false;

		if (log != null || verbose) {
			String typeName = getTypeName(type);
			String line = format(name + " " + typeName + "> ", msg);

			// Enabled PROGRESS messages always go to standard output, even without verbose mode,
			// and are never written to the log file.
			if (type == PROGRESS || verbose) {
				STDOUT.println(line);
			}

			if (log != null && type != PROGRESS) { // in: log is not null,
				// progress will never print
				// into file.
				synchronized (log) {
					log.write(line);
				}
			}
		}

		return true;
	}

	private String getTypeName(int type) {
		String typeName = null;
		switch (type) {
		case INFO:
			typeName = KEY_INFO;
			break;
		case NETWORK:
			typeName = KEY_NETWORK;
			break;
		case EXTENSION:
			typeName = KEY_EXTENSION;
			break;
		case DATA_PROCESS:
			typeName = KEY_DATA_PROCESS;
			break;
		case SQL_QUERY:
			typeName = KEY_SQL_QUERY;
			break;
		case PROGRESS:
			typeName = KEY_PROGRESS;
			break;

		default:
			throw new IllegalArgumentException("Unknown type of log: " + type);
		}
		return typeName;
	}

	private int setDebugFlag(DwProp property) {
		int debugFlag = 0;
		List<String> m = property.getArray("DEBUG_MODE");
		if (m.contains(KEY_INFO))
			debugFlag |= INFO;
		if (m.contains(KEY_SQL_QUERY))
			debugFlag |= SQL_QUERY;
		if (m.contains(KEY_NETWORK))
			debugFlag |= NETWORK;
		if (m.contains(KEY_DATA_PROCESS))
			debugFlag |= DATA_PROCESS;
		if (m.contains(KEY_EXTENSION))
			debugFlag |= EXTENSION;
		if (m.contains(KEY_PROGRESS))
			debugFlag |= PROGRESS;
		// ALL enables every type, whatever else the list holds.
		if (m.contains(KEY_ALL))
			debugFlag = INFO | SQL_QUERY | NETWORK | DATA_PROCESS
					| EXTENSION | PROGRESS;
		return debugFlag;
	}

	/**
	 * Captures the exception's printed stack trace as a string for appending to a failure message.
	 */
	private String stackTraceToString(Exception e) {
		StringWriter sw;
		PrintWriter pw;
		sw = new StringWriter();
		pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}
}
