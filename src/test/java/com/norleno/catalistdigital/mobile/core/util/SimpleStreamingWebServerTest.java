package com.norleno.catalistdigital.mobile.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** The local web server on 127.0.0.1 serving a folder through both plain file resolvers. */
@RunWith(RobolectricTestRunner.class)
public class SimpleStreamingWebServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private byte[] content;
	private File root;
	private SimpleStreamingWebServer server;

	@Before
	public void setUp() throws Exception {
		root = folder.newFolder("www");
		content = new byte[100000];
		new Random(3).nextBytes(content);
		Files.write(new File(root, "book.bin").toPath(), content);
		Files.write(folder.newFile("secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		// server is still null if a test failed before start.
		if (server != null) {
			server.shutdown();
		}
	}

	private void start(FileResolver resolver) {
		server = new SimpleStreamingWebServer(0, resolver);
		server.start();
	}

	private HttpURLConnection get(String path, String range) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + SimpleWebServer.PORT + path).openConnection();
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		return conn;
	}

	private static byte[] body(HttpURLConnection conn) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// HttpURLConnection.getInputStream throws for error statuses, which is why the 404 case is
		// checked through getResponseCode alone.
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	private void servesWholeFilesRangesAndMisses() throws Exception {
		HttpURLConnection whole = get("/book.bin", null);
		assertEquals(200, whole.getResponseCode());
		assertArrayEquals(content, body(whole));

		// Range ends are inclusive: bytes=1000-1999 is 1000 bytes, matching copyOfRange(1000,
		// 2000). The open-ended bytes=99000- below runs to the last byte, 99999.
		HttpURLConnection part = get("/book.bin", "bytes=1000-1999");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 1000-1999/100000", part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(content, 1000, 2000), body(part));

		HttpURLConnection rest = get("/book.bin", "bytes=99000-");
		assertEquals(206, rest.getResponseCode());
		assertEquals("bytes 99000-99999/100000", rest.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(content, 99000, 100000), body(rest));
		// each served stream is closed once its body is sent
		for (int wait = 0; wait < 20 && heldOpen(new File(root, "book.bin")); wait++) {
			// Polls at most 20 times, 100 ms apart (about 2 s), because the close may come after
			// the client already has the whole body.
			Thread.sleep(100);
		}
		assertFalse(heldOpen(new File(root, "book.bin")));

		assertEquals(404, get("/missing.bin", null).getResponseCode());
	}

	/** Whether one of the process's file descriptors (as Linux lists them) is the file. */
	private static boolean heldOpen(File file) throws Exception {
		// Lists /proc/self/fd, so this works only where that Linux folder exists. Each entry is a
		// symbolic link, compared against the file's real path so that a symlinked temporary
		// folder still matches.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
					return true;
				}
			} catch (IOException e) {
				// the descriptor closed meanwhile
			}
		}
		return false;
	}

	/** A raw request, so that the client does not tidy the "..". */
	private String rawStatusLine(String path) throws Exception {
		// Reads the status line one byte at a time up to the first carriage return or end of
		// stream; Connection: close lets the server end the exchange.
		try (Socket socket = new Socket("127.0.0.1", SimpleWebServer.PORT)) {
			socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\r') {
				line.write(c);
			}
			return line.toString("US-ASCII");
		}
	}

	@Test
	public void servesFolderThroughFileSystemFileResolver() throws Exception {
		start(new FileSystemFileResolver(root, 4096));
		servesWholeFilesRangesAndMisses();
		// secret.txt lies in the temporary folder beside www, so /../secret.txt reaches it only if
		// the resolver lets a path leave root.
		assertEquals("HTTP/1.1 404 Not Found", rawStatusLine("/../secret.txt"));
	}

	@Test
	public void servesFolderThroughFileSystemFISResolver() throws Exception {
		start(new FileSystemFISResolver(root));
		servesWholeFilesRangesAndMisses();
		assertEquals("HTTP/1.1 404 Not Found", rawStatusLine("/../secret.txt"));
	}
}
