/*
 * Exchanges zero-terminated text messages with a server over a TCP socket, encoding outgoing text
 * in the charset given to the constructor. open() must run before any send or receive, since it
 * creates the socket and both streams. Each protocol line ends in a zero character. A lone zero
 * written with a flush closes an insert header ("insert", "type=dbdoc"), a delete header, or a
 * document of "name=value" lines for the non-null values. receive() reads one zero-terminated
 * reply.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.util.StringBuilder;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class DqNetwork {
	/**
	 * Read timeout in milliseconds applied to the socket in open().
	 */
	public static final int DEFAULT_NETWORK_TIMEOUT = 1000; // 1 second
	public static final int DEFAULT_PORT = 9192;
	
	private static final String INSERT_HEADER = "insert";
	private static final String DELETE_HEADER = "delete";
	private static final String DBDOC = "dbdoc";

	private String encoding = null;
	private String hostName;
	private int port;
	private DataInputStream in;
	private BufferedWriter out;
	private Socket socket;
	
	public DqNetwork(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * The nested finally blocks close the writer and the socket even if closing an earlier stream
	 * throws.
	 */
	public void close() throws IOException {
		try {
			if (in != null)
				in.close();
		} finally {
			try {
				if (out != null)
					out.close();
			} finally {
				if (socket != null)
					socket.close();
			}
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void open(String hostname, int port, int timeOut)
			throws IOException {
		this.hostName = hostname;

		// A port or timeout of 0 selects the defaults, 9192 and 1000 milliseconds.
		if (port == 0)
			port = DEFAULT_PORT;
		this.port = port;

		socket = new Socket(this.hostName, this.port);

		if (timeOut == 0)
			timeOut = DEFAULT_NETWORK_TIMEOUT;

		// With this timeout, a receive() that waits longer for a byte throws
		// SocketTimeoutException.
		socket.setSoTimeout(timeOut);

		in = new DataInputStream(socket.getInputStream());
		out = new BufferedWriter(new OutputStreamWriter(socket
				.getOutputStream(), encoding));
	}

	public String receive() throws IOException {
		StringBuilder buffer = new StringBuilder();
		byte b;

		// Stops at the zero byte, which is not included in the result; readByte throws
		// EOFException if the stream ends first.
		while ((b = in.readByte()) != 0)
			buffer.append((char) b);
		return buffer.toString();
	}

	public void send(int b) throws IOException {
		out.write(b);
	}

	/**
	 * Any zero byte in the encoded message becomes a space, so message text can never end a line
	 * early; the text is re-decoded only when something was replaced.
	 */
	public void send(String msg) throws IOException {
		byte[] bytes;
		bytes = msg.getBytes(encoding);
		boolean replaced = false;
 
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0) {
				bytes[i] = (byte) ' ';
				replaced = true;
			}
 		}
		
		if (replaced)
        	out.write(new String(bytes, encoding));
        else
        	out.write(msg);
	}

	public void sendAndFlush(int b) throws IOException {
		send(b);
		flush();
	}

	public void sendDeleteHeader() throws IOException {
		sendLine(DELETE_HEADER);
		sendAndFlush(0);
	}

	public void sendDoc(int cols, String[] colNames, String[] colValues) throws IOException {
		for (int i = 0; i < cols; i++) {
			if (colValues[i] == null)
				continue;
			sendLine(colNames[i] + "=" + colValues[i]);
		}
		sendAndFlush(0);
	}

	public void sendInsertHeader() throws IOException {
		sendLine(INSERT_HEADER);
		sendLine("type="+DBDOC);
		sendAndFlush(0);
	}

	public void sendLine(String msg) throws IOException {
		send(msg);
		// Writes the zero character that ends each protocol line.
		out.write(0);
	}
}
