/*
 * Command-line tool that asks a running DbWatcher to shut down: it parses one IP:PORT argument,
 * opens a TCP socket to it, writes DbWatcher.SHUTDOWN_PROTOCOL and closes the connection.
 */
package com.seldatix.dbwatcher.command;

import com.seldatix.dbwatcher.DbWatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class Shutdown {
	private static final int DEFAULT_TIME_OUT = 3000;
	private static final String USAGE_STRING = "Arguments with IP:PORT is required";

	public static void main(String[] args) throws UnknownHostException,
			IOException {
		new Shutdown().command(args);
	}

	private void command(String[] args) throws UnknownHostException,
			IOException {
		Argument argument = parse(args);

		Socket socket = new Socket(argument.ip, argument.port);
		try {
			// Reads on this socket time out after 3000 ms; this method only writes.
			socket.setSoTimeout(DEFAULT_TIME_OUT);

			OutputStream out = socket.getOutputStream();
			out.write(DbWatcher.SHUTDOWN_PROTOCOL);
			out.flush();
			out.close();
		} finally {
			// Closes the socket even when the write fails.
			socket.close();
		}
	}

	/**
	 * Accepts exactly one argument, split at its first colon, with both sides non-empty;
	 * "localhost:9000" yields host "localhost" and port 9000. Anything else throws
	 * IllegalArgumentException, and a non-numeric port throws NumberFormatException from parseInt.
	 */
	private Argument parse(String[] args) {
		if (args.length == 1) {
			String str = args[0];
			int pos = str.indexOf(':');
			if (pos != -1) {
				String ip = str.substring(0, pos);
				String port = str.substring(pos + 1, str.length());
				if (ip.length() > 0 && port.length() > 0) {
					int p = Integer.parseInt(port);
					return new Argument(ip, p);
				}
			}
		}
		throw new IllegalArgumentException(USAGE_STRING);
	}

	private final class Argument {
		private final String ip;
		private final int port;

		public Argument(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}
	}
}
