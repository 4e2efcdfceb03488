package stubs.server;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The server replacement for one test: started on its port before the test, stopped after it. */
public class RunningServer extends ExternalResource {

	private CatalogueServer server;
	private ServerSocket failing;

	@Override
	protected void before() throws IOException {
		server = CatalogueServer.start();
	}

	@Override
	protected void after() {
		server.stop();
		try {
			if (failing != null) {
				failing.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	public Catalogue getCatalogue() {
		return server.getCatalogue();
	}

	/** From now on the port answers every request as {@link #answerOnThePort} does. */
	public void answerEachRequestWith(int status, String reason, String body) throws Exception {
		server.stop();
		failing = answerOnThePort(status, reason, body);
	}

	/**
	 * Takes the server replacement's port (once it is free) and answers every request on it with
	 * this reply, as a failing server does; a status of 0 closes each connection unanswered, as a
	 * lost connection does. Closing the socket returned ends it.
	 */
	public static ServerSocket answerOnThePort(final int status, final String reason, final String body) throws Exception {
		final ServerSocket failing = takeThePort();
		Thread thread = new Thread(() -> {
			while (!failing.isClosed()) {
				try (Socket connection = failing.accept()) {
					Exchange exchange = new Exchange(connection);
					if (status > 0) {
						exchange.respond(status, reason, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return failing;
	}

	public interface Bind<T> {
		T bind() throws IOException;
	}

	/** Binds the server's port, waiting (as CatalogueServer.start does) while another run holds it. */
	public static <T> T onThePort(Bind<T> bind) throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				return bind.bind();
			} catch (BindException e) {
				if (tries == 3000) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/** The server replacement's port on loopback, taken once it is free. */
	public static ServerSocket takeThePort() throws Exception {
		return onThePort(() -> {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), CatalogueServer.PORT));
			return socket;
		});
	}
}
