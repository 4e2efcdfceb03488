package unnamed;

import com.norleno.catalistdigital.mobile.core.util.SimpleWebServer;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

import java.io.IOException;

/**
 * SimpleWebServer's worker for one connection: serves its requests through the HttpService
 * until the connection closes.
 */
public class SimpleWebServerConnection extends Thread {

	final SimpleWebServer server;
	private final HttpService httpService;
	private final HttpServerConnection conn;

	public SimpleWebServerConnection(SimpleWebServer server, HttpService httpService, HttpServerConnection conn) {
		this.server = server;
		this.httpService = httpService;
		this.conn = conn;
	}

	@Override
	public void run() {
		try {
			// Checked before each request, so an interrupt or a closed connection ends the loop
			// once the current request is done.
			while (!Thread.interrupted() && conn.isOpen()) {
				// a fresh context per request, so one request's range does not reach the next
				HttpContext context = new BasicHttpContext(null);
				httpService.handleRequest(conn, context);
			}
		} catch (ConnectionClosedException e) {
			// the client closed the connection
		} catch (IOException e) {
			// Logged and not rethrown; the thread then ends after the shutdown below.
			android.util.Log.e("SimpleWebServer", "I/O error: " + e.getMessage());
		} catch (HttpException e) {
			android.util.Log.e("SimpleWebServer", "Unrecoverable HTTP protocol violation: " + e.getMessage());
		} finally {
			try {
				// Runs however the loop ended. A failure while shutting down is dropped.
				conn.shutdown();
			} catch (IOException ignore) {
			}
		}
	}
}
