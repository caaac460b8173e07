/*
 * Runs one shell command on a worker thread under a wall-clock limit, then prints the elapsed time
 * and return code and exits with that code. main parses the limit with readTimeOut, starts a
 * CommandWrapper whose run executes the command through RuntimeExecutor, waits up to the limit,
 * interrupts the worker and then waits for it to end. main reads the worker's interrupted flag and
 * returnCode only after that final join, and an interruption forces exit code -1.
 */
package com.seldatix.dbwatcher.command;

import com.seldatix.dbwatcher.util.ErrorHandler;
import com.seldatix.dbwatcher.util.RuntimeExecutor;

import java.io.IOException;
import java.io.PrintStream;

public class CommandWrapper implements Runnable {

	/**
	 * Millisecond units that scale each field of the timeout text.
	 */
	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;

	public static void main(String[] args) {
		PrintStream out = System.out;

		if (args.length != 2) {
			ErrorHandler.getInstance().error("Usage: java [classpath] CommandWrapper timeOut command");
			System.exit(-1);
		}

		long timeOut = 0;
		try {
			timeOut = readTimeOut(args[0]);
		} catch (IllegalArgumentException e) {
			ErrorHandler.getInstance().error(
					e,
					"Usage: timeOut in [#h][#m][#s], # is a non-negative number");
			System.exit(-1);
		}

		CommandWrapper wrapper = new CommandWrapper(args[1]);
		Thread thread = new Thread(wrapper);
		thread.setName("CommandWrapper");
		long startTime = System.currentTimeMillis();
		thread.start();
		try {
			// A zero timeout, from an empty string or "0s", makes join wait with no limit.
			thread.join(timeOut);

			// Interrupting a worker that already finished has no effect; the untimed join that
			// follows waits until run has returned, so the fields read below are final.
			thread.interrupt();
			thread.join();
		} catch (InterruptedException e) {
			ErrorHandler.getInstance().warn(e, "interrupted");
			System.exit(-1);
		}

		out.println("\nRuntime: "
				+ (System.currentTimeMillis() - startTime)
				+ "ms"
				+ (wrapper.interrupted ? " with interruption."
						: ""));

		// A run that ended with an IOException leaves returnCode at its initial -1.
		int code = wrapper.interrupted ? -1 : wrapper.returnCode;
		out.println("Return Code: " + code);

		System.exit(code);
	}

	/**
	 * Parses optional h, m and s fields, in that order, into milliseconds. For "1h30m", the hour
	 * gives 3,600,000 and index moves to 2, then "30" adds 1,800,000, for 5,400,000 in total.
	 * Misordered units make parseInt fail, and its NumberFormatException is an
	 * IllegalArgumentException.
	 */
	private static long readTimeOut(String timeOutText)
			throws IllegalArgumentException {
		long timeOut = 0;
		int index = 0;

		int pos = timeOutText.indexOf('h');
		if (pos != -1) {
			int hour = Integer.parseInt(timeOutText.substring(index, pos));
			if (hour < 0) {
				throw new IllegalArgumentException("Hour should be larger than 0.");
			}
			timeOut += hour * HOUR;
			index = pos + 1;
		}

		pos = timeOutText.indexOf('m');
		if (pos != -1) {
			int minute = Integer.parseInt(timeOutText.substring(index, pos));
			if (minute < 0) {
				throw new IllegalArgumentException("Minute should be larger than 0.");
			}
			timeOut += minute * MINUTE;
			index = pos + 1;
		}

		pos = timeOutText.indexOf('s');
		if (pos != -1) {
			int second = Integer.parseInt(timeOutText.substring(index, pos));
			if (second < 0) {
				throw new IllegalArgumentException("Second should be larger than 0.");
			}
			timeOut += second * SECOND;
			index = pos + 1;
		}

		// Trailing text after the last unit is rejected; for example, "10s5" leaves "5".
		if (index < timeOutText.length()) {
			throw new IllegalArgumentException("Unknown arguments: "
					+ timeOutText.substring(index));
		}

		return timeOut;
	}

	private boolean interrupted = false;
	/**
	 * Stays -1 unless execute returns normally.
	 */
	private int returnCode = -1;
	private final String cmd;

	public CommandWrapper(String cmd) {
		this.cmd = cmd;
	}

	@Override
	public void run() {
		try {
			returnCode = RuntimeExecutor.execute(this.cmd, System.out,
					System.err);
		} catch (IOException e) {
			ErrorHandler.getInstance().error(e);
		} catch (InterruptedException e) {
			interrupted = true;
		}
	}
}
