/*
 * Wraps a DbBridge and passes each connection and prefix request straight to it, without caching
 * or changing the result.
 */
package unnamed;

import com.seldatix.dbwatcher.DbBridge;

import java.sql.Connection;

/**
 * DB 커넥션과 prefix를 제공하는 Wrapper 클래스
 */
public class DBBridge {

  /**
   * Set only in the constructor; if it is null, each getter throws NullPointerException.
   */
  private final DbBridge bridge;

  public  DBBridge(DbBridge bridge){
    this.bridge = bridge;
  }

  public Connection getConnection() {
    return bridge.getConnection();
  }

  public String getPrefix() {
    return bridge.getPrefix();
  }
}
