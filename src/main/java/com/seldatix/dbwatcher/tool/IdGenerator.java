package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.ext.DbExtension;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 한 record를 대표하는 doc_id를 생성한다.
 */
public class IdGenerator {
	public static final String	USE_CUSTOM = "$USE_CUSTOM$";
	private boolean useLabel = false;
	private DbExtension extension = null;

	// 0번째 column = id하나를 구성할 때 필요한 정보들을 담고 있다.
	// 여기서 doc_id를 생성하려는 field들의 위치를 알아버려 record를 읽을 때보다 더욱 빨리
	// id를 만들어 낼 수 있다.
	private String[] idStringPart = null; // id구성 내용
	private int[]    idIntPart    = null; // column index
	// 두개의 array는 1대1대응이다
	
	public IdGenerator (DwProp properties, DbExtension extension, ResultSetMetaData metaData, String docIdField) throws DwException {
		
		this.extension = extension;
		this.useLabel = properties.getBoolean(DwProp.Key.USE_COLUMN_LABEL);
       
		// With $USE_CUSTOM$, in any case, the arrays stay null and ids come from the extension
		// through the Map overloads.
		if ( !docIdField.equalsIgnoreCase(USE_CUSTOM) ) {
			try {
				// 아래 필드에는 String과 column index(Integer)가 들어있다.
				Object[] docIdParts = convertFieldNameToColumn(docIdField, metaData);
			
				// 아래 2개의 array에 id 생성할 정보가 채워진다
				idStringPart = new String[docIdParts.length];
				idIntPart    = new int[docIdParts.length];
				transformUrlData(docIdParts, idStringPart, idIntPart);
		
			} catch (SQLException e) {
				throw new DwException(DwLogger.INFO,
						new StringBuffer()
						.append("Cannot mapping ID field_string into field_index: ")
						.append(e.toString())
						.append("\n-> ")
						.append(e.getMessage())
						.toString(), e);
			}
		}
	}

    public IdGenerator (DwProp properties, DbExtension extension, String docIdField) throws DwException {

        this(properties, extension, null, docIdField);
    }
    
    public IdGenerator (DwProp properties, ResultSetMetaData metaData, String docIdField) throws DwException {

        this(properties, null, metaData, docIdField);
    }

    
	public String getId (Map record) {
		return extension.getID(record);
	}
	
	public String getId(String[] record) {
	    return getUrlData(record, idStringPart, idIntPart);
	}

	public String getUpdateId (Map record) {
		return extension.getUpdateID(record);
	}	

	/**
	 * This builds the same id as getId(String[]).
	 */
	public String getUpdateId(String[] record) {
		return getUrlData(record, idStringPart, idIntPart);
	}	
	
	/**
	 * field명 PRODUCT_CODE로가 아니라 field = 1, 2, 3등으로 변경
	 * @return Object array [ String ,  Integer ...] 
	 * index는 1부터 시작됨 
	 */
	private Object[] convertFieldNameToColumn(String docIdField, ResultSetMetaData metaData) throws SQLException {
		// field에 이름이 들어있는 경우 column index로 교체한다
		String remaining = docIdField;
		int found;
		List values = new ArrayList();
		int columnCount = metaData.getColumnCount();
		
		while( remaining != null ) {
			if ( ( found = remaining.indexOf('$') ) == -1 ) {
				values.add(remaining);
				remaining = null;
				continue;
			} 
			String urlString = remaining.substring(0,found);
			remaining = remaining.substring(found+1);

			// A '$' with no closing partner is kept as literal text, so "A$B" stays "A$B".
			if ( ( found = remaining.indexOf('$') ) == -1 ) {
				values.add(urlString + "$" + remaining);
				remaining = null;
				continue;
			}

			String columnName = remaining.substring(0,found);
			try {
				// A numeric name is used directly as the column index, with no check against
				// columnCount.
				int columnIndex = Integer.parseInt(columnName);
				values.add(urlString);
				values.add(new Integer(columnIndex));
				remaining = remaining.substring(found+1);
			} catch (NumberFormatException e) {
				boolean columnFound = false;
				// Names match case-insensitively against labels or names, depending on
				// USE_COLUMN_LABEL. The first matching column wins.
				for (int i = 1; i <= columnCount; i++) {
					if (columnName.equalsIgnoreCase(useLabel ? metaData.getColumnLabel(i) : metaData.getColumnName(i))) {
						values.add(urlString);
						values.add(new Integer(i));
						remaining = remaining.substring(found+1);
						columnFound = true;
						break;
					}
				}

				// docIdField에 column이름이 주어졌으나 실제로 없는 경우
				if(!columnFound) {
					values.add(urlString);
					values.add("$");
				}
			}
		}

		// 연속된 String은 하나로 합친다
		Object o = null;
		List     result = new ArrayList();
		for (Iterator it = values.iterator(); it.hasNext(); ) {
			o = it.next();
			if ( o instanceof String ) {
				String sPart   = (String) o;
				int consIntIdx = result.size() -1;
				o = consIntIdx >= 0 ? result.get(consIntIdx) : null;
				if ( o != null && o instanceof String ) {
					result.set(consIntIdx, new StringBuffer().append(o)
							.append(sPart).toString());
				} else {
					result.add(sPart);
				}
			} else if ( o instanceof Integer ) {
				result.add(o);
			}
		}
		return result.toArray();
	}

	/**
	 * 레코드값들이 들어있는 string array와 url생성법이 들어있는 array를 가지고 실제 url을 만들어낸다.
	 * @param record
	 * @param stringPart
	 * @param intPart
	 * @return
	 */
	private String getUrlData(String[] record, String[] stringPart, int[] intPart) {
		com.seldatix.dbwatcher.util.StringBuilder buffer = new com.seldatix.dbwatcher.util.StringBuilder();
	
		// record is indexed directly by the metadata column index, so record[n] must hold column
		// n. With the parts above, record[1]="7" and record[3]="AB" give "P7-AB".
		for (int i = 0; i < stringPart.length; i++) {
			if (stringPart[i] == null) {
				// null일 경우 column index로 채워져 있다. 실제 record 데이터로 바꿔줘야할 필요가 있다.
				if (record[intPart[i]] != null) {
					buffer.append(record[intPart[i]]);
				} else {
					// A null column value aborts the id, while an empty string is appended as is.
					throw new IllegalArgumentException("ID field cannot be composed with null column.");
				}
			} else {
				buffer.append(stringPart[i]);
			}
		}
		return buffer.toString();
	}

	/**
	 * Integer entries leave stringPart null, which getUrlData reads as "take record[intPart[i]]".
	 * String entries leave intPart at 0.
	 */
	private void transformUrlData(Object[] urlData, String[] stringPart, int[] intPart) {
		for (int i = 0; i < urlData.length; i++) {
			if (urlData[i] instanceof String) {
				stringPart[i] = (String) urlData[i];
			} 
			else if (urlData[i] instanceof Integer) {
				intPart[i] = ((Integer) urlData[i]).intValue();
			}
		}
	}
	
}
