package unnamed;

/**
 * 명령 처리 클래스를 실행하는 Wrapper 클래스
 */
public final class CommandWrapper {
	
	public static void main(String[] args) {
		// Arguments pass through unchanged, so all command handling happens in the delegated main.
		com.seldatix.dbwatcher.command.CommandWrapper.main(args);
	}
}
