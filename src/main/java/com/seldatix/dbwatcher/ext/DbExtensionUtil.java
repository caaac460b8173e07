/*
 * Creates the extension named by the CUSTOM_CLASS setting through reflection, falling back to
 * DbExtensionDummy when the setting is empty. A class implementing DbExtension is instantiated
 * directly; one implementing unnamed.DBExtension is wrapped in DbExtensionAdapter together with
 * the given bridge; any other class is rejected. Reflective failures are rethrown as
 * IllegalArgumentException with a message naming the cause.
 */
package com.seldatix.dbwatcher.ext;

import com.seldatix.dbwatcher.DbBridge;
import com.seldatix.dbwatcher.tool.DwProp;

import unnamed.DBExtension;

public class DbExtensionUtil
{
	/**
	 * Class objects looked up on first use and kept for later create calls.
	 */
	static Class dbExtensionDummyClass;
	static Class dbExtensionClass;
	static Class legacyDbExtensionClass;

	/**
	 * Extension을 생성한다.
	 * @param dwProp 설정
	 * @param dbBridge legacy extension에 넘길 bridge
	 * @return 생성된 extension
	 * @throws IllegalArgumentException 클래스를 찾거나 생성할 수 없는 경우
	 */
	public static DbExtension create(DwProp dwProp, DbBridge dbBridge)
	{
		DbExtension extObj = null;
		try
		{
			String extDriver = getExtensionClassName(dwProp);
	
			// 설정이 비어있을 경우 dummy 클래스
			if (DwProp.isEmpty(extDriver))
			{
				// 지연 로딩
				if (dbExtensionDummyClass == null)
					dbExtensionDummyClass = loadClass("com.seldatix.dbwatcher.ext.DbExtensionDummy");
				// The dummy's name goes through the same Class.forName path as a configured name.
				extDriver = dbExtensionDummyClass.getName();
			}
			
			// Extension driver 로딩
			
			Class clazz = Class.forName(extDriver);
			
			// 지연 로딩
			if (dbExtensionClass == null)
				dbExtensionClass = loadClass("com.seldatix.dbwatcher.ext.DbExtension");
		
			// DbExtension is checked first, so a class implementing both interfaces is used
			// directly rather than wrapped.
			if (dbExtensionClass.isAssignableFrom(clazz))
			{
				// newInstance needs an accessible no-argument constructor; without one it throws
				// the exceptions caught below.
				extObj = (DbExtension)clazz.newInstance();
			}
			else if (legacyDbExtensionClass == null ? (legacyDbExtensionClass = loadClass("unnamed.DBExtension")).isAssignableFrom(clazz) : legacyDbExtensionClass.isAssignableFrom(clazz))
			{
				DBExtension legacyExtension = (DBExtension)clazz.newInstance();
				extObj = new DbExtensionAdapter(legacyExtension, dbBridge);
			}
			else
			{
				// Thrown so the ClassCastException handler below reports it in the same way as the
				// other failures.
				throw new ClassCastException(extDriver + " is not a proper extension.");
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("Class is not found: " + e.getMessage());
		}
		catch (InstantiationException e)
		{
			throw new IllegalArgumentException("Class doesn't have a default constructor: " + e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException("Class doesn't have a public default constructor: " + e.getMessage());
		}
		catch (ClassCastException e)
		{
			throw new IllegalArgumentException("Class is not a DBExtension: " + e.getMessage());
		}
		
		return extObj;
	}
	
	/**
	 * Extension 클래스명을 반환한다.
	 * @param dwProp 설정
	 * @return 클래스명
	 */
	public static String getExtensionClassName(DwProp dwProp)
	{
		return dwProp.getString("CUSTOM_CLASS");
	}
	
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class becomes NoClassDefFoundError, an Error that the catch blocks in
			// create do not convert.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
