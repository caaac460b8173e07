package com.seldatix.dbwatcher.ext;

import com.seldatix.dbwatcher.DbBridge;

import java.util.Map;

/**
 * Used when CUSTOM_CLASS is empty. It accepts every row, adds nothing to any field and returns
 * empty IDs.
 */
public class DbExtensionDummy implements DbExtension
{
	/**
	 * 항상 "" 반환
	 * 추가할 값이 없다는 뜻이다.
	 */
	public String getColumn(String fieldName, Map fieldRowCache)
	{
		return "";
	}

	/**
	 * 항상 "" 반환
	 */
	public String getID(Map fieldRowCache)
	{
		return "";
	}

	/**
	 * 항상 "" 반환
	 */
	public String getUpdateID(Map fieldRowCache)
	{
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#start(com.seldatix.dbwatcher.DbBridge)
	 */
	public boolean start(DbBridge dbBridge)
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#stop(com.seldatix.dbwatcher.DbBridge)
	 */
	public boolean stop(DbBridge dbBridge)
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#validData(java.util.Map)
	 */
	public boolean validData(Map values)
	{
		return true;
	}
}
