package unnamed;

import com.seldatix.dbwatcher.DbWatcher;

/**
 * DB Watcher를 동작시키는 Wrapper 클래스
 */
public final class DBWatcher {

  public static void main(String[] args) {
    // Arguments pass through unchanged, so startup is decided entirely by the delegated main.
    DbWatcher.main(args);
  }
}
