/*
 * Keeps one Logger per canonical file and shares it among borrowers by counting them. A file must
 * be registered first, which creates its Logger once. getLogger then counts a borrower in and
 * opens the Logger for the first one. returnLogger counts one out and closes the Logger when none
 * remain, so each getLogger call needs one matching returnLogger call.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.util.Logger;
import com.seldatix.dbwatcher.util.ReflectionUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class LoggerMap {
	/**
	 * Keyed by canonical File, so a relative and an absolute spelling of one path share a single
	 * Logger, and registering either one a second time is ignored.
	 */
	private final Map loggers = new HashMap();
	/**
	 * Borrow counts per canonical file; open and close happen only when a count goes from 0 to 1
	 * and from 1 to 0.
	 */
	private final KeyCounter shared = new KeyCounter();

	public void closeAll() {
		ReflectionUtil.callCalmly(loggers.values().toArray(), "close");
	}

	/**
	 * @param notCanonicalFile
	 *            - its canonical form is used as the key to a logger
	 */
	public Logger getLogger(File notCanonicalFile) throws IOException {
		// Holding the map's lock across the count change and open() keeps a second borrower from
		// receiving the Logger before the first call has opened it.
		synchronized (this) {
			File canonicalFile = notCanonicalFile.getCanonicalFile();
			Logger logger = (Logger) loggers.get(canonicalFile);
			if (logger == null)
				throw new NoSuchElementException("An unregistered file: "
						+ notCanonicalFile.getPath());
			if (shared.increment(canonicalFile) == 1)
				logger.open();
			return logger;
		}
	}

	public void register(File notCanonicalFile) throws IOException {
		File canonicalFile = notCanonicalFile.getCanonicalFile();
		if (loggers.get(canonicalFile) != null)
			return;
		Logger logger = new Logger();
		logger.setFile(canonicalFile);
		loggers.put(canonicalFile, logger);
	}

	public void register(File parentDir, String fileName) throws IOException {
		register(new File(parentDir, fileName));
	}

	public void returnLogger(Logger logger) {
		synchronized (this) {
			// getFile gives the canonical file that register stored, so this is the same key
			// getLogger counted under.
			File canonicalFile = logger.getFile();
			if (shared.decrement(canonicalFile) == 0)
				logger.close();
		}
	}

	/* close all loggers */
	protected void finalize() throws Throwable {
		closeAll();
		super.finalize();
	}

	public class KeyCounter {
		Map map = new HashMap();

		public int current(Object key) {
			synchronized (this) {
				Integer count = (Integer) map.get(key);
				return count == null ? 0 : count.intValue();
			}
		}

		public int decrement(Object key) {
			synchronized (this) {
				Integer ctr = (Integer) map.get(key);
				int count = ctr == null ? 0 : ctr.intValue();
				map.put(key, new Integer(count - 1));
				return count - 1;
			}
		}

		public int increment(Object key) {
			synchronized (this) {
				Integer ctr = (Integer) map.get(key);
				int count = ctr == null ? 0 : ctr.intValue();
				map.put(key, new Integer(count + 1));
				return count + 1;
			}
		}
	}
}
