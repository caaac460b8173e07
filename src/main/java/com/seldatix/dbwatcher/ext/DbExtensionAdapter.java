/*
 * Lets an extension written against unnamed.DBExtension be used as a DbExtension by forwarding
 * each call to it. The DbBridge given to the constructor is wrapped once in an unnamed.DBBridge,
 * and start and stop hand that wrapper to the wrapped extension. Row callbacks pass the Map
 * through unchanged and return the wrapped extension's result.
 */
package com.seldatix.dbwatcher.ext;

import com.seldatix.dbwatcher.DbBridge;

import java.util.Map;

import unnamed.DBBridge;
import unnamed.DBExtension;

public class DbExtensionAdapter implements DbExtension
{
	private final DBBridge bridgeAdapter;
	private final DBExtension legacyExtension;
	
	public DbExtensionAdapter(DBExtension legacyExtension, DbBridge dbBridge)
	{
		this.legacyExtension = legacyExtension;
		// Built once here and reused for every start and stop call.
		this.bridgeAdapter = new DBBridge(dbBridge);
	}

	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#getColumn(java.lang.String, java.util.Map)
	 */
	public String getColumn(String fieldName, Map values)
	{
		return legacyExtension.getColumn(fieldName, values);
	}

	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#getID(java.util.Map)
	 */
	public String getID(Map values)
	{
		return legacyExtension.getID(values);
	}

	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#getUpdateID(java.util.Map)
	 */
	public String getUpdateID(Map values)
	{
		return legacyExtension.getUpdateID(values);
	}
	
	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#start(com.seldatix.dbwatcher.DbBridge)
	 */
	public boolean start(DbBridge dbBridge)
	{
		// The dbBridge argument is ignored; the wrapper around the bridge given at construction is
		// passed instead.
		return legacyExtension.start(bridgeAdapter);
	}

	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#stop(com.seldatix.dbwatcher.DbBridge)
	 */
	public boolean stop(DbBridge dbBridge)
	{
		return legacyExtension.stop(bridgeAdapter);
	}

	/* (non-Javadoc)
	 * @see com.seldatix.dbwatcher.ext.DbExtension#validData(java.util.Map)
	 */
	public boolean validData(Map values)
	{
		return legacyExtension.validData(values);
	}
}
