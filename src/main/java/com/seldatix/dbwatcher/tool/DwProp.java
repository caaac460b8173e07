/*
 * Loads a key=value settings file into a NativeProperties table and answers typed lookups from it.
 * The constructor reads the file and rewrites every key to trimmed upper case. A value that begins
 * with '@' is replaced by a block of text pulled from a file in the prefix directory. The
 * constructor then fills in a default encoding and, under the DQIR protocol, the transmit host,
 * port and timeout. The getters read only this finished table, so keys passed to them must be
 * upper case, as the Key constants are, and missing, blank or unparsable values fall back to a
 * default.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.util.Converter;
import com.seldatix.dbwatcher.util.NativeProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DwProp {

	/**
	 * Keys are upper-cased on load, so each constant is spelled in upper case and matches whatever
	 * case the file used.
	 */
	public class Key {
		public static final String MAILREPORT   = "MAILREPORT";
		public static final String REPORT_TO    = "REPORT_TO";
		public static final String SMTPNAME     = "SMTPNAME"; 
		
		/**
		 * These three are read only inside this class, as fallbacks that updateTransmitProtocol
		 * copies into the TRANSMIT_ settings.
		 */
		private static final String HOSTNAME			= "HOSTNAME";
		private static final String PORTNUM				= "PORTNUM";
		private static final String NETWORK_TIMEOUT	= "NETWORK_TIMEOUT";
		
		public static final String VERBOSE_MODE = "VERBOSE_MODE";
		public static final String DEBUG_MODE   = "DEBUG_MODE";
		public static final String LOG          = "LOG";
		public static final String FAILLOG      = "FAILLOG";
		public static final String WRITE_INDEX_STATUS  = "WRITE_INDEX_STATUS";

		public static final String SERVER_ENDIAN				  = "SERVER_ENDIAN";

		public static final String TRANSMIT_PROTOCOL = "TRANSMIT_PROTOCOL";

		public static final String TRANSMIT_HOSTNAME			 = "TRANSMIT_HOSTNAME";
		public static final String TRANSMIT_PORTNUM				 = "TRANSMIT_PORTNUM";
		public static final String TRANSMIT_TIMEOUT            = "TRANSMIT_TIMEOUT";

		public static final String TRANSMIT_INSERT_FILENAME    = "TRANSMIT_INSERT_FILENAME";
		public static final String TRANSMIT_DELETE_FILENAME    = "TRANSMIT_DELETE_FILENAME";
		
		public static final String INSERT_FILE_SIZE = "INSERT_FILE_SIZE";
		
		public static final String ENCODING    = "ENCODING";
		
		public static final String DRIVER_TYPE                  = "DRIVER_TYPE"; 
		public static final String DRIVER_CLASS                 = "DRIVER_CLASS"; 

		public static final String USE_JDBC_URL		            = "USE_JDBC_URL";
		public static final String JDBC_URL						= "JDBC_URL";
		public static final String DB_SERVER_IP					= "DB_SERVER_IP";
		public static final String DB_PORTNUM					= "DB_PORTNUM";
		public static final String DB_NAME						= "DB_NAME";

		public static final String USERNAME						= "USERNAME";
		public static final String PASSWORD						= "PASSWORD";
		public static final String DB_ENCODING					= "DB_ENCODING";
		public static final String FETCH_SIZE					= "FETCH_SIZE";
	
		public static final String FULL_SQL_QUERY				= "FULL_SQL_QUERY";
		public static final String INCREMENTAL_SQL_QUERY        = "INCREMENTAL_SQL_QUERY";
		public static final String INSERT_UPDATE_QUERY			= "INSERT_UPDATE_QUERY";
		public static final String INSERT_FROM_FILE_QUERY       = "INSERT_FROM_FILE_QUERY";
		public static final String SELECT_UPDATE_QUERY			= "SELECT_UPDATE_QUERY";
		public static final String CLEAN_UPDATE_QUERY			= "CLEAN_UPDATE_QUERY";
		
		public static final String RECORD_LIMIT				    = "RECORD_LIMIT";
		public static final String CUSTOM_CLASS					= "CUSTOM_CLASS";
		public static final String DOC_ID						= "DOC_ID";
		public static final String CHANGE_DOC_ID				= "CHANGE_DOC_ID";
		public static final String INDEX_DATA					= "INDEX_DATA";
		public static final String USE_COLUMN_LABEL				= "USE_COLUMN_LABEL";
		public static final String REPLACE_SPECIAL				= "REPLACE_SPECIAL";
		
		public static final String NULLABLE					    = "NULLABLE";
	}

	public class Value {
		/**
		 * Used by updateEncoding only when ENCODING is unset and the file.encoding system property
		 * is also absent.
		 */
		public static final String DEFAULT_ENCODING	 	= "MS949";
		public static final int    DEFAULT_FETCHSIZE	= 1024;
		
		// TRANSMIT_PROTOCOL 값 
		public static final String PROTOCOL_DQIR = "DQIR";
		public static final String PROTOCOL_FILE = "FILE";
		
		public static final int    DEFAULT_FILE_SIZE = 1023;
		public static final String LITTLE_ENDIAN		= "LITTLE";
	}

	private final File            prefix;
	private final File            iniFile;
	private final NativeProperties  properties;

	/**
	 * 문자열이 아무것도 아닌지를 points out한다.
	 * @param arg
	 * @return
	 */
	public static boolean isEmpty(String arg) {
		// Whitespace-only text counts as non-empty, so getString returns "  " rather than its
		// default.
		return arg == null || "".equals(arg);
	} 
    
	/**
	 * Compared case-insensitively in getBoolean, so TRUE, True and true all count; any other text
	 * gives the default.
	 */
	private static final String TRUE        = "true";
	private static final String FALSE       = "false";
	
	private static final boolean DEFAULT_BOOLEAN = false;
	private static final int DEFAULT_INT = 0;
	private static final String DEFAULT_STRING = "";
	
	// xxx.ini로, 해당 필드의 값이 @로 시작되면 SQL Query파일이라 생각한다
	// 모든 SQL Query파일명이 .sql로 끝날 필요는 없으므로 file내용으로 판단한다
	private static final String EMPTY_STRING = "";
	/**
	 * Only the first character is checked; the rest of the value names a file under prefix, and
	 * the setting's own key picks the block inside that file.
	 */
	private static final String PREFIX_REQUEST = "@";

	public DwProp(final File iniFile, final File prefix) 
	  throws FileNotFoundException, IOException {
		this.iniFile   = iniFile;
		this.prefix     = prefix;
		
		this.properties = new NativeProperties();
		// The identity converter keeps the raw text at load time, so convert can see a leading '@'
		// before NativeProperties.loadConvert is applied.
		this.properties.setLoadConverter(new Converter() {
			public String convert(String arg) {
				return arg;
			}
			public String convert(String input, boolean isKey) {
				return convert(input);
			}
		});
		this.properties.setTrimLine(true);
		this.properties.setUserLineIndicator(" ");

		// load must run before update, because update looks up the upper-cased keys that load
		// produces.
		load(iniFile);
		update();
	}

	public Enumeration elements() {
		return properties.elements();
	}

	public Set entrySet() {
		return properties.entrySet();
	}

	/**
	 * Splits on commas and trims each piece: "a, b,,c" gives ["a", "b", "", "c"], and a value of
	 * "" gives [""].
	 */
	public List getArray(String key) {
		List tokens = new ArrayList();
		String property = properties.getProperty(key);
		// An absent key yields the shared Collections.EMPTY_LIST, which cannot be modified, while
		// a present key yields a new ArrayList.
		if ( property == null ) return Collections.EMPTY_LIST;
		while( property != null ) {
			int commaIndex = property.indexOf(',');
			String token = null;
			if ( commaIndex != -1 ) {
				token    = property.substring(0,commaIndex).trim();
				// The remainder is trimmed too, so a trailing comma leaves "" for one more pass:
				// "a, b," gives ["a", "b", ""].
				property = property.substring(commaIndex+1).trim();
			} else {
				token    = property.trim();
				property = null;
			}
			tokens.add(token);
		}
		return tokens;
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, DEFAULT_BOOLEAN);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		String arg = properties.getProperty(key);
		if (TRUE.equalsIgnoreCase(arg)) {
			return true;
		} else if (FALSE.equalsIgnoreCase(arg)) {
			return false;
		} else {
			return defaultValue;
		}
	}
	
	public File getFile() {
		return iniFile;
	}

	public int getInt(String key) {
		return getInt(key, DEFAULT_INT);
	}

	public int getInt(String key, int defaultValue) {
		String intString = properties.getProperty(key);
		int value = defaultValue;
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for text such as
			// "12a" or "99999999999", so a missing key and all of those return defaultValue.
			value = Integer.parseInt(intString);
		} catch (NumberFormatException e) {
			value = defaultValue;
		}
		return value;
	}

	public String getName() {
		return iniFile.getName();
	}

	public String getString(String key) {
		return getString(key, DEFAULT_STRING);
	}
	
	public String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		// Unlike getArray, the value comes back untrimmed; both null and "" map to defaultValue.
		return !isEmpty(value) ? value : defaultValue;
	}
	
	public void list(PrintStream out) { 
		properties.list(out);
	}

	public void list(PrintWriter out) {
		properties.list(out);
	}
	
	public String toString() {
		// Only the clone is masked, so the live PASSWORD is kept for getString; keys are already
		// upper case, so Key.PASSWORD matches however the file spelled it.
		NativeProperties shown = (NativeProperties) properties.clone();
		if (shown.containsKey(Key.PASSWORD))
			shown.put(Key.PASSWORD, "********");
		return new StringBuffer()
	       .append('[')
	       .append("prefix=").append(prefix)
	       .append(", ini=").append(iniFile)
	       .append(", properties=").append(shown)
           .append(']')
		   .toString();
	}

	public Collection values() {
		return properties.values();
	}
	
	/**
	 * Two raw keys that differ only in case or surrounding spaces normalize to the same key, and
	 * the one the iterator yields later overwrites the other.
	 */
	private void convert(boolean isOld) throws IOException {
		Iterator iterator = properties.entrySet().iterator();
		NativeProperties newProperties = new NativeProperties();
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String value = (String) entry.getValue();
			String key = normalize((String) entry.getKey()); // key의 대소문자 형식 Upper로 통일
			
			value = convert(key, value, isOld);   // 파일등을 찾아 실제 내용을 읽는다
			if(value != null ) { // value가 null인 경우 있음
				newProperties.put(key, value);
			}
		}
		// properties is final and already carries the converter and line settings, so its contents
		// are replaced in place rather than the field being reassigned.
		properties.clear();
		properties.putAll(newProperties);
	}
	
	private String convert(final String key, final String   input, boolean isOld) throws IOException {
		if (isPrefixize(input)) {
			// Strips the '@': "@query.sql" reads the block for this key from prefix/query.sql, or
			// from prefix/query.sql.old for an .old settings file.
			String origin = input.substring(1);
			String converted = NativeProperties.loadConvert(origin);
			return prefixize(key, converted, isOld);
		} else {
			return NativeProperties.loadConvert(input);
		}
	}

	private final boolean isPrefixize(final String arg) {
		return arg.startsWith(PREFIX_REQUEST); 
	}

	private void load(final File iniFile) 
	 throws FileNotFoundException, IOException {
		FileInputStream in     = new FileInputStream(iniFile);
		
		// A settings file such as job.ini.old makes every '@' lookup use the .old twin of its SQL
		// file.
		boolean     isOld  = iniFile.getName().endsWith(".old");

		try {
			properties.load(in);
		} finally {
			in.close();
		}
		
		convert(isOld);
	}

	private final String normalize(final String  arg) {
		return arg.trim().toUpperCase();
	}

	private String prefixize(final String key, final String fileName, boolean isOld) 
	 throws IOException {
		
		if (isOld) {
			return readSQLFile(new File(prefix, fileName+".old"), key);
		} else {
			return readSQLFile(new File(prefix, fileName), key);
		}
	}

	/**
	 * sql 파일에서 "--키" 줄 다음부터 빈 줄 전까지의 내용을 읽는다.
	 * @param sqlFile	sql 파일 
	 * @param keyString 키
	 * @return 키를 찾지 못하면 null
	 * @throws IOException
	 */
	private final String readSQLFile(File sqlFile, String keyString) 
	 throws IOException {
		String line = null;
		StringBuilder buffer = new StringBuilder();
		boolean     read = false;
       
		// Reads with the platform default charset, not the ENCODING setting, which update fills in
		// only afterwards.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFile)));
		try {
			while( ( line = br.readLine() ) != null ) {
				String trimmedLine = line.trim();
				// A marker matches when the text after "--" trims and upper-cases to the key: for
				// FULL_SQL_QUERY, "--  full_sql_query" matches, but "---FULL_SQL_QUERY" does not,
				// because a dash remains.
				if ( trimmedLine.startsWith("--") &&
					 normalize(trimmedLine.substring(2)).equals(keyString) ) {
					read = true;
					break;
				}
			}

			if ( read ) {
				// Lines are trimmed and joined with '\n' up to the first blank line or end of
				// file, so indentation is lost; a marker followed directly by a blank line gives
				// "", and that entry is kept.
				while( ( line = br.readLine() ) != null ) {
					String trimmedLine = line.trim();
					if ( "".equals(trimmedLine) ) break;
					if ( "".equals(buffer.toString()) ) {
						buffer.append(trimmedLine);
					} else {
						buffer.append('\n').append(trimmedLine);
					}
				}
			}
		} finally {
			br.close();
		}
		// A null result makes convert drop the key, so a block missing from the file leaves the
		// setting absent.
		return read ? buffer.toString() : null;
	}

	private void update() {
		updateEncoding();
		updateTransmitProtocol();
	}
	
	private void updateEncoding() {
		// A missing key and an empty value both count as unset here.
		if ( isEmpty( getString(Key.ENCODING) ) ) {
			String encoding = System.getProperty("file.encoding");
			properties.put(Key.ENCODING, ( encoding == null ?
					Value.DEFAULT_ENCODING : encoding ) );
		}
	}
	
	private void updateTransmitProtocol() {
		String protocol = getString(Key.TRANSMIT_PROTOCOL);
		// The comparison is case-sensitive, so "dqir" skips all three fallbacks.
		if ( Value.PROTOCOL_DQIR.equals(protocol) ) {
			if ( isEmpty( getString(Key.TRANSMIT_HOSTNAME) ) ) {
				properties.setProperty(Key.TRANSMIT_HOSTNAME, 
						properties.getProperty(Key.HOSTNAME));
			}
			// getInt yields 0 for a missing or non-numeric value, so those cases, and an explicit
			// 0, all take the general PORTNUM value.
			if ( getInt(Key.TRANSMIT_PORTNUM) == 0 ) {
				properties.setProperty(Key.TRANSMIT_PORTNUM,
						properties.getProperty(Key.PORTNUM));
			}
			if ( getInt(Key.TRANSMIT_TIMEOUT) == 0 ) {
				properties.setProperty(Key.TRANSMIT_TIMEOUT,
						properties.getProperty(Key.NETWORK_TIMEOUT));
			}
		}
	}
}
