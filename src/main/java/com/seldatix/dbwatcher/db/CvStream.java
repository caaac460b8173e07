/*
 * Reads a character-stream column, such as a CLOB, through getCharacterStream; a null Reader marks
 * the value as NULL for the base class.
 */
package com.seldatix.dbwatcher.db;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CvStream extends AbstractCvStream {

	public CvStream(int index, boolean replace, String encoding) {
		super(index, replace, encoding);
	}


	@Override
	protected Reader getReader(ResultSet rs) throws SQLException {
		Reader stream = rs.getCharacterStream(index);
		setNull(stream == null);
		return stream;
	}
}
