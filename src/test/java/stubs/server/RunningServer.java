package stubs.server;

import org.junit.rules.ExternalResource;

import java.io.IOException;

/** The server replacement for one test: started on its port before the test, stopped after it. */
public class RunningServer extends ExternalResource {

	private CatalogueServer server;

	@Override
	protected void before() throws IOException {
		server = CatalogueServer.start();
	}

	@Override
	protected void after() {
		server.stop();
	}

	public Catalogue getCatalogue() {
		return server.getCatalogue();
	}
}
