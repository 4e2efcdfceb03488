package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the HTTP side of the catalogue server the app talks to: one HTTP/1.1 request read
 * from a socket and its reply. The reply carries its own reason phrase, since the app shows the
 * reason of a refused request (LoginTask, ContentAuthenticationManager.getPlaylist,
 * AudioDownloadTask). Every reply closes the connection.
 */
public class Exchange {

	public final String method;
	/** The path without its query, as sent. */
	public final String path;
	/** The query's parameters, decoded. */
	public final Map<String, String> query = new HashMap<String, String>();
	/** Header names in lower case. */
	public final Map<String, String> headers = new HashMap<String, String>();
	public final byte[] body;

	private final OutputStream out;

	/**
	 * Reads the request line, the headers and a body sent with a Content-Length or chunked.
	 */
	public Exchange(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		out = socket.getOutputStream();
		String[] requestLine = readLine(in).split(" ");
		if (requestLine.length < 2) {
			throw new IOException("Bad request line");
		}
		method = requestLine[0];
		String target = requestLine[1];
		int q = target.indexOf('?');
		path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			parseForm(target.substring(q + 1), query);
		}
		String line;
		while ((line = readLine(in)).length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
		if (headers.containsKey("content-length")) {
			body = readFully(in, Integer.parseInt(headers.get("content-length")));
		} else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream chunks = new ByteArrayOutputStream();
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				chunks.write(readFully(in, size));
				readLine(in);
			}
			while (readLine(in).length() > 0) {
				// trailers
			}
			body = chunks.toByteArray();
		} else {
			body = new byte[0];
		}
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * Sends the whole reply with a Content-Length.
	 */
	public void respond(int status, String reason, String contentType, byte[] data) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
		head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("Content-Length: ").append(data.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
		if (!method.equals("HEAD")) {
			out.write(data);
		}
		out.flush();
	}

	public void respondText(int status, String reason, String text) throws IOException {
		respond(status, reason, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Splits "a=1&b=2" into decoded pairs; a name without '=' gets an empty value.
	 */
	public static void parseForm(String form, Map<String, String> into) {
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			throw new IOException("Connection closed");
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n == -1) {
				throw new IOException("Body cut short");
			}
			read += n;
		}
		return data;
	}
}
