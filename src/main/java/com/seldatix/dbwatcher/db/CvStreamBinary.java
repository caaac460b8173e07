/*
 * Reads a binary column as text by wrapping getBinaryStream in an InputStreamReader with the
 * configured charset name; a missing stream marks the value NULL. An unknown charset name fails
 * with UnsupportedEncodingException, which is an IOException.
 */
package com.seldatix.dbwatcher.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CvStreamBinary extends AbstractCvStream {

	public CvStreamBinary(int index, boolean replace, String encoding) {
		super(index, replace, encoding);
	}

	@Override
	protected Reader getReader(ResultSet rs) throws SQLException, IOException {
		InputStream stream = rs.getBinaryStream(index);
		setNull(stream == null);
		if (stream == null) {
			return null;
		}
		return new InputStreamReader(stream, encoding);
	}
}
