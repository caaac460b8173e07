/*
 * Contract for turning a source string into a converted one, optionally marked as a command
 * column.
 */
package com.seldatix.dbwatcher.util;

public interface Converter {
	public String convert(String src);
	public String convert(String src, boolean isCommandColumn);
}
