package unnamed;

import java.util.Map;

/**
 * DB상의 데이터를 어떤형식으로 파싱해 넘겨줄 것인지 구현하는 Interface
 */
public interface DBExtension {

	/**
	 * 변경된 데이터를 넘겨줬을때 이를 파싱해서 업데이트 ID를 가져오는 메서드
	 *
	 * @param id
	 * 	데이터 맵
	 */
	public String getUpdateID(Map id);

	/**
	 * 데이터를 입력받아 ID 문자열을 리턴하는 메서드
	 */
	public String getID(Map value);

	/**
	 * ID컬럼이 아닌 다른 컬럼에 결합될 데이터를 파싱해오는 메서드
	 *
	 * @param column
	 * 	컬럼 명
	 * @param value
	 * 	데이터 맵
	 */
	public String getColumn(String column, Map value);

	/**
	 * 데이터 값이 형식에 맞는지 검사하는 메서드
	 *
	 * @param data
	 * 	데이터 맵
	 */
	public boolean validData(Map data);

	/**
	 * 확장로직 시작 시 호출되는 메서드
	 */
	public boolean start(DBBridge con);

	/**
	 * 확장로직 종료 시 호출되는 메서드
	 */
	public boolean stop(DBBridge con);
}
