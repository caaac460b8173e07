/*
 * Reads a column through getAsciiStream and decodes those bytes with the configured charset rather
 * than as ASCII; a null stream marks the value NULL and returns no Reader.
 */
package com.seldatix.dbwatcher.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CvStreamMSSQL extends AbstractCvStream {

	public CvStreamMSSQL(int index, boolean replace, String encoding) {
		super(index, replace, encoding);
	}

	@Override
	protected Reader getReader(ResultSet rs) throws SQLException, IOException {
		InputStream ips = rs.getAsciiStream(index);
		setNull(ips == null);
		if (ips == null) {
			return null;
		}
		return new InputStreamReader(ips, encoding);
	}

}
