package com.seldatix.dbwatcher.ext;

import com.seldatix.dbwatcher.DbBridge;

import java.util.Map;

/**
 * Implementations are created by DbExtensionUtil, so they need a public no-argument constructor.
 */
public interface DbExtension
{
	/**
	 * 검색엔진에 indexing할 필드 값을 알아서 가공해야 할 필요가 있는 경우
	 * 해당 필드명의 모든 값을 수집해서 넘긴다.
	 * 모든 필드를 처리할 필요가 없으므로 처리를 안하는 필드들은 빈값으로
	 * 넘어온다.
	 * @param fieldName 필드명
	 * @param fieldRowCache 가공할 데이터
	 * @return String 원본 데이터에 추가할 내용
	 */
	public String getColumn(String fieldName, Map fieldRowCache);

	/**
	 * 처리하게 될 row의 ID로 사용될 필드명을 넘겨준다.
	 * @return String UniqueId 필드명
	 */
	public String getID(Map fieldRowCache);
	
	/**
	 * 처리하게 될 row의 Update ID로 사용될 필드명을 넘겨준다.
	 * @return String UpdateId 필드명
	 */
	public String getUpdateID(Map fieldRowCache);

	/**
	 * dbWatcher 처리를 시작할 때 불려진다.
	 * @param dbBridge 필요한 정보를 얻을 Interface
	 */
	public boolean start(DbBridge dbBridge);

	/**
	 * dbWatcher 처리를 마칠 때 불려진다.
	 * @param dbBridge 필요한 정보를 얻을 Interface
	 */
	public boolean stop(DbBridge dbBridge);

	/**
	 * 읽어온 row를 처리해야 할 경우 처리해야 할 것이 없어서 건너뛰는 경우
	 * false를 반환한다.
	 * @param fieldRowCache
	 * @return 건너뛰면 false, 처리하면 true
	 */
	public boolean validData(Map fieldRowCache);
}
