/*
 * Stand-in for the search engine's index listener that DQIR transmission (TRANSMIT_PROTOCOL=DQIR)
 * talks to. It is not the real listener: it reads what DbWatcher sends, prints it and answers.
 *
 * Run: java stubs/IndexListener.java <port>
 *
 * Protocol (MS949): every message is its text followed by a 0 byte; an empty message ends a
 * block. A connection starts with a header block, "insert" and "type=dbdoc" or "delete". An
 * insert stream then holds documents, each its NAME=value messages and an end; an empty document
 * ends the stream. A delete stream holds one id per message, then an end. The listener answers
 * with two messages: "0" and "" when the stream was well formed, otherwise the length of an error
 * text and the text.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class IndexListener {

	private static final String ENCODING = "MS949";

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: java stubs/IndexListener.java <port>");
			System.exit(1);
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("Listening on port " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (IOException e) {
					System.out.println("connection failed: " + e);
				}
			}
		}
	}

	private static void serve(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		List<String> header = readBlock(in);
		String error = null;
		if (header.size() == 2 && header.get(0).equals("insert") && header.get(1).equals("type=dbdoc")) {
			int documents = 0;
			List<String> fields;
			while (!(fields = readBlock(in)).isEmpty()) {
				System.out.println("document " + (++documents));
				for (String field : fields) {
					if (field.indexOf('=') <= 0) {
						error = "A field without a name: " + field;
					}
					System.out.println("  " + field);
				}
			}
			System.out.println("insert: " + documents + " document(s)");
		} else if (header.size() == 1 && header.get(0).equals("delete")) {
			List<String> ids = readBlock(in);
			for (String id : ids) {
				System.out.println("deleted " + id);
			}
			System.out.println("delete: " + ids.size() + " id(s)");
		} else {
			error = "Unknown header: " + header;
		}
		if (error != null) {
			System.out.println("error: " + error);
		}
		OutputStream out = socket.getOutputStream();
		byte[] text = (error == null ? "" : error).getBytes(ENCODING);
		out.write(((error == null ? "0" : String.valueOf(text.length))).getBytes(ENCODING));
		out.write(0);
		out.write(text);
		out.write(0);
		out.flush();
	}

	/** Reads messages up to the empty one that ends the block. */
	private static List<String> readBlock(InputStream in) throws IOException {
		List<String> messages = new ArrayList<>();
		String message;
		while (!(message = readMessage(in)).isEmpty()) {
			messages.add(message);
		}
		return messages;
	}

	private static String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != 0) {
			if (b == -1) {
				throw new EOFException("The stream ended inside a message.");
			}
			bytes.write(b);
		}
		return bytes.toString(ENCODING);
	}
}
