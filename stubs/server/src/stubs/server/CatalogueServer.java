package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the catalogue server the app talks to (sign-in, catalogue, check out and in,
 * playlists, signing keys, encrypted chapter audio, quotes), which cannot be had here. It listens on
 * 127.0.0.1 at the port the app's URL strings name (res/values/strings.xml) and keeps its state in
 * memory (Catalogue), read at start from the data folder, stubs/server/data by default.
 *
 * Paths: POST /api/login, /api/check_content?page=&page_size=, /api/checkout, /api/checkin,
 * /api/checkin_all, /api/quotes; GET /api/quotes/{id}.wav; POST /middleware/skey; GET
 * /middleware/playlist/{contentId}; GET /media/{contentId}/{part}{chapter}.wav; /covers/ answers 404
 * (the app shows its placeholder cover).
 *
 * Alone: java -cp target/classes:gson-2.10.1.jar stubs.server.CatalogueServer [dataDir [port]]
 */
public class CatalogueServer {

	public static final int PORT = 18080;
	public static final String DATA_DIR = "stubs/server/data";

	private final Catalogue catalogue;
	private final ServerSocket serverSocket;
	private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "catalogue-server");
		thread.setDaemon(true);
		return thread;
	});
	private final Thread acceptor;

	public CatalogueServer(File dataDir, int port) throws IOException {
		catalogue = new Catalogue(dataDir, "http://127.0.0.1:" + port);
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(this::accept, "catalogue-server-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Starts a server on 127.0.0.1:18080 with the data in stubs/server/data, waiting up to ten
	 * minutes while another run on this machine holds the port.
	 */
	public static CatalogueServer start() throws IOException {
		for (int tries = 0; ; tries++) {
			try {
				return new CatalogueServer(new File(DATA_DIR), PORT);
			} catch (BindException e) {
				if (tries == 3000) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	public Catalogue getCatalogue() {
		return catalogue;
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		workers.shutdownNow();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				workers.execute(() -> serve(socket));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			Exchange exchange = new Exchange(s);
			try {
				route(exchange);
			} catch (Refusal refusal) {
				exchange.respondText(refusal.status, refusal.getMessage(), refusal.getMessage());
			} catch (JsonParseException | IllegalStateException | NumberFormatException e) {
				exchange.respondText(400, "Bad Request", String.valueOf(e.getMessage()));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void route(Exchange exchange) throws IOException, Refusal {
		String path = exchange.path;
		boolean post = exchange.method.equals("POST");
		if (post && path.equals("/api/login")) {
			json(exchange, catalogue.login(body(exchange)));
		} else if (post && path.equals("/api/check_content")) {
			String page = exchange.query.get("page");
			String pageSize = exchange.query.get("page_size");
			int pageNumber = page == null ? 1 : Integer.parseInt(page);
			int size = pageSize == null ? 50 : Integer.parseInt(pageSize);
			if (pageNumber < 1 || size < 1) {
				throw new Refusal(400, "Bad page");
			}
			json(exchange, catalogue.checkContent(body(exchange), pageNumber, size));
		} else if (post && path.equals("/api/checkout")) {
			json(exchange, catalogue.checkout(body(exchange)));
		} else if (post && path.equals("/api/checkin")) {
			json(exchange, catalogue.checkin(body(exchange)));
		} else if (post && path.equals("/api/checkin_all")) {
			json(exchange, catalogue.checkinAll(body(exchange)));
		} else if (post && path.equals("/api/quotes")) {
			json(exchange, catalogue.createQuote(body(exchange)));
		} else if (!post && path.startsWith("/api/quotes/") && path.endsWith(".wav")) {
			String id = path.substring("/api/quotes/".length(), path.length() - ".wav".length());
			exchange.respond(200, "OK", "audio/wav", catalogue.quoteAudio(id));
		} else if (post && path.equals("/middleware/skey")) {
			Map<String, String> form = new HashMap<String, String>();
			Exchange.parseForm(exchange.bodyText(), form);
			json(exchange, catalogue.skey(form.get("sid")));
		} else if (!post && path.startsWith("/middleware/playlist/")) {
			String contentId = path.substring("/middleware/playlist/".length());
			json(exchange, catalogue.playlist(contentId, exchange.query.get("sid")));
		} else if (!post && path.startsWith("/media/")) {
			exchange.respond(200, "OK", "application/octet-stream",
					catalogue.media(path.substring("/media".length()), exchange.query));
		} else {
			throw new Refusal(404, "Not Found");
		}
	}

	private static JsonObject body(Exchange exchange) {
		JsonElement body = JsonParser.parseString(exchange.bodyText());
		if (!body.isJsonObject()) {
			throw new JsonParseException("Expected a JSON object");
		}
		return body.getAsJsonObject();
	}

	/** Replies with the JSON on one line, as the app reads some replies by their first line. */
	private static void json(Exchange exchange, JsonObject reply) throws IOException {
		exchange.respond(200, "OK", "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		File dataDir = new File(args.length > 0 ? args[0] : DATA_DIR);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		CatalogueServer server = new CatalogueServer(dataDir, port);
		System.out.println("Catalogue server on http://127.0.0.1:" + port + " (data: " + dataDir + ")");
		server.acceptor.join();
	}
}
