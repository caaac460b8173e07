/*
 * Reads a character-stream column into a String. A subclass supplies the Reader and records
 * whether the value was NULL. The text is then copied in 1024-char chunks into a reused buffer,
 * optionally cleaned of special characters, and returned.
 */
package com.seldatix.dbwatcher.db;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

abstract public class AbstractCvStream extends AbstractColumnValue {
	protected final int index;
	protected final boolean replace;
	protected final char[] workspace;
	protected final com.seldatix.dbwatcher.util.StringBuilder buf;
	protected final String encoding;

	public AbstractCvStream(int index, boolean replace, String encoding) {
		this.index = index;
		this.replace = replace;
		this.workspace = new char[1024];
		this.buf = new com.seldatix.dbwatcher.util.StringBuilder(2048);
		this.encoding = encoding;
	}

	@Override
	public String getString(ResultSet rs) throws SQLException, IOException {
		// getReader must run first, because it sets the null flag that toString checks before
		// touching the stream.
		Reader reader = getReader(rs);
		try {
			return toString(reader);
		} finally {
			// A NULL column yields a null Reader, so close is skipped.
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	protected abstract Reader getReader(ResultSet rs) throws SQLException, IOException;

	private String toString(Reader stream) throws IOException {
		if (isNull()) {
			return isNullable() ? null : "";
		}

		int read = 0;
		buf.setLength(0);
		while ((read = stream.read(workspace, 0, workspace.length)) != -1) {
			buf.append(workspace, 0, read);
		}
		if (replace) {
			buf.replaceSpecialCharacters();
		}
		String ret = String.valueOf(buf.getValue(), 0, buf.length());
		// Clearing again leaves no column text held in the shared buffer between calls.
		buf.setLength(0);
		return ret;
	}
}
