package com.seldatix.dbwatcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs a command and passes its output through while it runs.
 */
public class RuntimeExecutor {
	/**
	 * Copies the command's standard output to out and its standard error to err, and returns its
	 * exit code. An interrupt while waiting destroys the process and the processes it started, and
	 * throws InterruptedException.
	 */
	public static int execute(String command, PrintStream out, PrintStream err)
			throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command);
		Thread outCopier = copy(process.getInputStream(), out);
		Thread errCopier = copy(process.getErrorStream(), err);
		try {
			int code = process.waitFor();
			outCopier.join();
			errCopier.join();
			return code;
		} catch (InterruptedException e) {
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
			throw e;
		}
	}

	private static Thread copy(final InputStream in, final PrintStream out) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				int read;
				try {
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						out.flush();
					}
				} catch (IOException e) {
					// the process is gone
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
